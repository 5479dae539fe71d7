/*
 * Checks that rtspClientConnectionCheckThread sends no "rtspClientDisconnetion" local broadcast
 * while a live session runs, and exactly one after StreamerLibrary.stopLive. The receiver counts
 * deliveries, and the main looper is idled before each count is read.
 */
package com.evrovex.screensync.demo.rtspConnection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evrovex.screensync.StreamerLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class rtspClientConnectionCheckThreadTest {

    @Test
    public void stoppedLiveSession_broadcastsDisconnection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final AtomicInteger received = new AtomicInteger();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.incrementAndGet();
            }
        }, new IntentFilter("rtspClientDisconnetion"));

        // The session is started before the thread, so the thread's first look sees it live.
        StreamerLibrary.startLive("127.0.0.1", 8554);
        rtspClientConnectionCheckThread check = new rtspClientConnectionCheckThread(context);
        check.start();
        // Gives the thread time to check at least once while live; the count must still be zero.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, received.get());

        StreamerLibrary.stopLive();
        // Waits up to 5 s for the thread to end after the stop, then delivers the queued
        // broadcast.
        check.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.get());
    }
}
