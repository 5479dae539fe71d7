package com.xuhao.didi.socket.client.impl.client;

import com.xuhao.didi.core.iocore.interfaces.IPulseSendable;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for OkSocket's heartbeat (OkSocket is not served by any registry): sends the pulse at the
 * options' frequency; each pulse not answered by feed() counts as a miss, and once the set number
 * of misses is passed the connection is dropped with an exception.
 */
public class PulseManager {
    private final ConnectionManager manager;
    private final AtomicInteger lost = new AtomicInteger();
    private volatile IPulseSendable sendable;
    private ScheduledExecutorService timer;

    PulseManager(ConnectionManager manager) {
        this.manager = manager;
    }

    public PulseManager setPulseSendable(IPulseSendable sendable) {
        this.sendable = sendable;
        return this;
    }

    public synchronized void pulse() {
        dead();
        lost.set(0);
        timer = Executors.newSingleThreadScheduledExecutor(ConnectionManager.daemon("OkSocket pulse"));
        timer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                beat();
            }
        }, 0, manager.getOptions().getPulseFrequency(), TimeUnit.MILLISECONDS);
    }

    public void feed() {
        lost.set(0);
    }

    synchronized void dead() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }

    private void beat() {
        if (lost.getAndIncrement() >= manager.getOptions().getPulseFeedLoseTimes()) {
            manager.disconnect(new IOException("pulse not fed " + manager.getOptions().getPulseFeedLoseTimes() + " times"));
            return;
        }
        manager.send(sendable);
        manager.pulseSent(sendable);
    }
}
