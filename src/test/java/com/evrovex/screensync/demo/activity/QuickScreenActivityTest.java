package com.evrovex.screensync.demo.activity;

import static com.evrovex.screensync.demo.activity.Harness.await;
import static com.evrovex.screensync.demo.activity.Harness.wifiOnLoopback;
import static com.evrovex.screensync.demo.activity.MainActivityTest.run;
import static com.evrovex.screensync.demo.activity.MainActivityTest.startAndGrant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evrovex.screensync.cast.ScreenRecordSaveFileAndPushService;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.floatwindow.FloatActivity;
import com.evrovex.screensync.pc.StandInPc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class QuickScreenActivityTest {
    private Application app;
    private StandInPc pc;
    private ServiceController<ScreenRecordSaveFileAndPushService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifiOnLoopback(app);
        pc = new StandInPc(0).startUdp(0);
    }

    @After
    public void tearDown() throws Exception {
        pc.close();
    }

    private QuickScreenActivity start(int port) throws Exception {
        Intent intent = new Intent(app, QuickScreenActivity.class).putExtra("intentIp", "127.0.0.1").putExtra("intentPort", String.valueOf(port));
        QuickScreenActivity activity = Robolectric.buildActivity(QuickScreenActivity.class, intent).setup().get();
        shadowOf(app).clearStartedServices();
        startAndGrant(activity);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(1600000, started.getIntExtra("bitRate", 0));
        shadowOf(app).clearNextStartedActivities();
        service = run(started);
        return activity;
    }

    @Test
    public void castOnGoesByUdpAndStopClosesIt() throws Exception {
        MainActivityTest.resetFloatWindows();
        QuickScreenActivity activity = start(pc.getUdpPort());
        StandInPc.Frame on = pc.await(0x2101, 5000);
        assertEquals("On", on.fields().get(0));
        assertEquals("127.0.0.1:8554", on.fields().get(1));
        // The PC's {ok} comes back by UDP and opens the floating tool, which first asks for the overlay permission.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(FloatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.server_btn).performClick();
        assertTrue(activity.isFinishing());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecordSaveFileAndPushService.class.getName(), stop.getComponent().getClassName());
        assertEquals("nativeStop", stop.getAction());
        await(() -> pc.received.stream().anyMatch(f -> f.cmd == 0x2101 && f.text.startsWith("{Off}{127.0.0.1:8554}")));
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void unansweredCastTimesOutAndCloses() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            QuickScreenActivity activity = start(silent.getLocalPort());
            await(activity::isFinishing);
            assertEquals("连接超时！", ShadowToast.getTextOfLatestToast());
        }
    }
}
