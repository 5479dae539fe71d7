/*
 * Tests QuickScreenActivity, which casts to a PC reached only by UDP, plus the GestureTrackView
 * brush drawn with native graphics. start() opens the screen with the PC's address, grants screen
 * capture through MainActivityTest.startAndGrant and runs the recording service with
 * MainActivityTest.run. The cast tests then watch the UDP frames the PC receives and the screens
 * and services the activity starts. The brush tests drag on a drawing view and read single pixels
 * of its rendering.
 */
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.evrovex.screensync.cast.ScreenRecordSaveFileAndPushService;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.floatwindow.FloatActivity;
import com.evrovex.screensync.demo.floatwindow.brush.GestureTrackView;
import com.evrovex.screensync.pc.StandInPc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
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
        // Only the UDP side is started; this screen never makes a SocketService link.
        pc = new StandInPc(0).startUdp(0);
    }

    @After
    public void tearDown() throws Exception {
        pc.close();
    }

    private QuickScreenActivity start(int port) throws Exception {
        Intent intent = new Intent(app, QuickScreenActivity.class).putExtra("intentIp", "127.0.0.1").putExtra("intentPort", String.valueOf(port));
        QuickScreenActivity activity = Robolectric.buildActivity(QuickScreenActivity.class, intent).setup().get();
        // Clears services that setup started, so the next started service is the one that capture
        // permission leads to, checked for a bit rate of 1600000.
        shadowOf(app).clearStartedServices();
        startAndGrant(activity);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(1600000, started.getIntExtra("bitRate", 0));
        // Clears earlier screen starts so the await in the cast test sees only what the PC's
        // answer opens.
        shadowOf(app).clearNextStartedActivities();
        service = run(started);
        return activity;
    }

    @Test
    public void castOnGoesByUdpAndStopClosesIt() throws Exception {
        // Resets float-window state held from other tests before the floating tool is expected to
        // open.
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
        // Stop asks the recording service to stop with the "nativeStop" action; the PC must also
        // get an Off frame for the same address.
        assertEquals("nativeStop", stop.getAction());
        await(() -> pc.received.stream().anyMatch(f -> f.cmd == 0x2101 && f.text.startsWith("{Off}{127.0.0.1:8554}")));
        // The stop intent is passed to the running service by hand; it must then stop itself.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void unansweredCastTimesOutAndCloses() throws Exception {
        // This socket is bound but never answers, so the cast gets no reply and the screen must
        // close on its own with the timeout toast; try-with-resources closes it afterwards.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            QuickScreenActivity activity = start(silent.getLocalPort());
            await(activity::isFinishing);
            assertEquals("连接超时！", ShadowToast.getTextOfLatestToast());
        }
    }

    /** A finger drag from (x0,y0) to (x1,y1) on the brush's drawing view, then what it shows at (x,y). */
    private static int drag(View track, int x0, int y0, int x1, int y1, int x, int y) {
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x1, y1, 0));
        Bitmap drawn = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        track.draw(new Canvas(drawn));
        return drawn.getPixel(x, y);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void brushEraserWipesAStraightStroke() {
        GestureTrackView track = new GestureTrackView(app);
        // (40,40) lies on the stroke from (10,10) to (110,110), so it reads as opaque red.
        assertEquals(0xFFFF0000, drag(track, 10, 10, 110, 110, 40, 40));
        track.setType(GestureTrackView.ERASER);
        // The eraser drag from (110,10) to (10,110) crosses the first stroke only at (60,60), yet
        // (40,40) is expected to clear: the eraser removes the whole stroke it crosses, not just
        // the pixels it touches.
        assertEquals(0, drag(track, 110, 10, 10, 110, 40, 40));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void brushKeepsStrokesRightOfTheScreenHeightInLandscape() {
        RuntimeEnvironment.setQualifiers("+land");
        GestureTrackView track = new GestureTrackView(app);
        // The first stroke lies at x 400 to 460, and it must still be drawn at (420,100) after a
        // second stroke somewhere else.
        drag(track, 400, 100, 460, 100, 0, 0);
        assertEquals(0xFFFF0000, drag(track, 10, 10, 30, 30, 420, 100));
    }
}
