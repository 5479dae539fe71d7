package com.evrovex.screensync.demo.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.evrovex.screensync.demo.socket.SocketService;
import com.evrovex.screensync.pc.StandInPc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/** What the screens' tests share: the device on loopback, the link to the stand-in PC, waiting on the main looper. */
public final class Harness {
    private Harness() {
    }

    /** The device's Wi-Fi on this machine: address 127.0.0.1, a one-address network whose broadcast address is itself. */
    public static void wifiOnLoopback(Application app) throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiManager).setConnectionInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the low byte, so this is 127.0.0.1.
        dhcp.ipAddress = 0x0100007F;
        // With every mask bit set, address | ~mask equals the address, so a broadcast lands on
        // 127.0.0.1.
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    /** Runs the paused main looper until the condition holds, 5 s at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 250 rounds of 20 ms make the 5 s. The condition is tested before each idle, so one that
        // already holds returns at once.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A timeout fails here rather than returning quietly.
        assertTrue(condition.call());
    }

    /** Connects SocketService to the stand-in PC and lets screens bind it. */
    public static SocketService link(StandInPc pc) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent link = new Intent().putExtra("intentIp", "127.0.0.1").putExtra("intentPort", String.valueOf(pc.getPort()));
        SocketService socket = Robolectric.buildService(SocketService.class, link).create().startCommand(0, 1).get();
        // The binder is registered only after connecting, so no screen binds to a service that is
        // not yet linked.
        await(() -> socket.getManager().isConnect());
        // Every bindService for SocketService from now on gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SocketService.class),
                new ComponentName(app, SocketService.class), socket.onBind(null));
        return socket;
    }

    /** The texts of the frames with this command that the PC got so far. */
    public static List<String> sent(StandInPc pc, int cmd) {
        return pc.received.stream().filter(f -> f.cmd == cmd).map(f -> f.text).collect(Collectors.toList());
    }
}
