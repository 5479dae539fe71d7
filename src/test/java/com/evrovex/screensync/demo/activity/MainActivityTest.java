/*
 * Checks MainActivity's casting flow against a StandInPc. The start button asks for capture
 * consent, and a granted result starts the record service with fixed stream extras. The service's
 * On frame reaches the PC, and back with exit confirmation or a screen-off each lead to an Off
 * frame and a nativeStop start. Started services are only recorded on the application shadow, so
 * run() builds the record service from the intent the activity started. Each test relinks
 * SocketService to a fresh PC and builds a fresh activity.
 */
package com.evrovex.screensync.demo.activity;

import static com.evrovex.screensync.demo.activity.Harness.await;
import static com.evrovex.screensync.demo.activity.Harness.link;
import static com.evrovex.screensync.demo.activity.Harness.wifiOnLoopback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.evrovex.screensync.StreamerLibrary;
import com.evrovex.screensync.cast.ScreenRecordSaveFileAndPushService;
import com.evrovex.screensync.cast.ScreenRecordServiceTest;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.floatwindow.FloatWindow;
import com.evrovex.screensync.demo.floatwindow.FloatWindowInstance;
import com.evrovex.screensync.demo.socket.SocketService;
import com.evrovex.screensync.pc.StandInPc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.Map;

/** In one sandbox (one graphics mode), as the streamer's native library loads into one class loader only. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private Application app;
    private StandInPc pc;
    private SocketService socket;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifiOnLoopback(app);
        pc = new StandInPc(0).start();
        socket = link(pc);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the service starts made during setup, so the next getNextStartedService read
        // returns the one caused by the test's own action.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        socket.onDestroy();
        pc.close();
    }

    /** Presses start and grants the screen capture; the consent's result carries a stand-in projection token. */
    static void startAndGrant(Activity activity) throws Exception {
        activity.findViewById(R.id.server_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The consent intent comes from the activity's started-for-result list. The same intent is
        // passed back so the result matches its request.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, ScreenRecordServiceTest.granted().getParcelableExtra("data"));
    }

    /** Runs the record service, as the system would, with the intent that the screen started it with. */
    static ServiceController<ScreenRecordSaveFileAndPushService> run(Intent started) {
        // startId 1 marks the first start; a later nativeStop is delivered on the same controller
        // with startId 2.
        ServiceController<ScreenRecordSaveFileAndPushService> service = Robolectric.buildService(ScreenRecordSaveFileAndPushService.class, started).create().startCommand(0, 1);
        // Lets the service's posted main-thread work run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Forgets the floating windows that an earlier test of this JVM built. */
    static void resetFloatWindows() throws Exception {
        // Both fields are static, as set and get take null as their target. The instance is nulled
        // and the window map emptied so this test builds its floating windows anew.
        Field instance = FloatWindowInstance.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field windows = FloatWindow.class.getDeclaredField("mFloatWindowMap");
        windows.setAccessible(true);
        ((Map<?, ?>) windows.get(null)).clear();
    }

    @Test
    public void startButtonAsksForScreenCaptureConsent() {
        activity.findViewById(R.id.server_btn).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        Intent expected = ((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        assertEquals(expected.getComponent(), consent.intent.getComponent());
        assertEquals(MainActivity.PERMISSION_CODE, consent.requestCode);
    }

    @Test
    public void grantedCaptureStartsRecordServiceWithExtras() throws Exception {
        startAndGrant(activity);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecordSaveFileAndPushService.class.getName(), service.getComponent().getClassName());
        assertEquals("nativeStart", service.getAction());
        assertEquals("127.0.0.1", service.getStringExtra("ipaddress"));
        assertEquals(8554, service.getIntExtra("rtspPort", 0));
        // 720x1280 is a portrait size. resultCode and data pass the consent's answer on to the
        // service, and data keeps the granted intent's "grant" action.
        assertEquals(720, service.getIntExtra("width", 0));
        assertEquals(1280, service.getIntExtra("height", 0));
        assertEquals(20, service.getIntExtra("frameRate", 0));
        assertEquals(3600000, service.getIntExtra("bitRate", 0));
        assertEquals(2, service.getIntExtra("i_frame", 0));
        assertEquals(Activity.RESULT_OK, service.getIntExtra("resultCode", 0));
        assertEquals("grant", ((Intent) service.getParcelableExtra("data")).getAction());
        assertNotNull((Notification) service.getParcelableExtra("notification"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_articul).getVisibility());
    }

    @Test
    public void castOnReachesPcWhoseOkOpensBrushTool() throws Exception {
        resetFloatWindows();
        // Overlay permission is granted so the app can add its floating windows to the window
        // manager.
        ShadowSettings.setCanDrawOverlays(true);
        startAndGrant(activity);
        run(shadowOf(app).getNextStartedService());
        // The On frame's second field joins the Wi-Fi address set by wifiOnLoopback with rtspPort
        // 8554.
        StandInPc.Frame on = pc.await(0x2001, 5000);
        assertEquals("On", on.fields().get(0));
        assertEquals("127.0.0.1:8554", on.fields().get(1));
        assertEquals(activity.getString(R.string.stop), ((android.widget.TextView) activity.findViewById(R.id.server_btn)).getText().toString());

        // The tool window is polled for up to 5 s rather than looked up once.
        await(() -> window(R.id.button_open_brush) != null);
        View tool = window(R.id.button_open_brush);
        tool.findViewById(R.id.button_open_brush).performClick();
        // Pressing open_brush puts up the brush window and hides the tool window, as the next
        // assertion checks.
        View brush = window(R.id.gesture_track_view1);
        assertEquals(View.GONE, tool.getVisibility());
        View track = brush.findViewById(R.id.gesture_track_view1);
        // The stroke runs along the diagonal from (10,10) to (110,110) in two 50-pixel steps.
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 60, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 110, 110, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 110, 110, 0));
        Bitmap drawn = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        track.draw(new Canvas(drawn));
        // (40,40) lies on that diagonal and reads opaque red. (100,10) lies far from it and stays
        // fully transparent.
        assertEquals(0xFFFF0000, drawn.getPixel(40, 40));
        assertEquals(0, drawn.getPixel(100, 10));

        // Closing the brush swaps the two windows back.
        brush.findViewById(R.id.button_close_brush).performClick();
        assertEquals(View.GONE, brush.getVisibility());
        assertEquals(View.VISIBLE, tool.getVisibility());
    }

    /** The window that the app added holding this view, or null. */
    private View window(int id) {
        // Walks every root view the window manager shadow holds and returns the first one
        // containing the id, so an id picks out its window.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void backGoesThroughExitDialogSendsOffAndStopsService() throws Exception {
        startAndGrant(activity);
        ServiceController<ScreenRecordSaveFileAndPushService> service = run(shadowOf(app).getNextStartedService());
        // Back opens the exit dialog, and its confirm button finishes the activity.
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // The Off frame is awaited only after the full pause, stop and destroy sequence.
        await(() -> pc.received.stream().anyMatch(f -> f.cmd == 0x2001 && f.text.startsWith("{Off}{127.0.0.1:8554}")));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRecordSaveFileAndPushService.class.getName(), stop.getComponent().getClassName());
        assertEquals("nativeStop", stop.getAction());
        // The stop intent goes to the same service instance as a second start, and it must make
        // the service stop itself.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void screenOffStartsClientCheckAgainAfterADisconnect() throws Exception {
        startAndGrant(activity);
        run(shadowOf(app).getNextStartedService());
        // The PC's RTSP client has gone: the stand-in streamer reports no client once its session ends,
        // so each check ends at once with rtspClientDisconnetion.
        StreamerLibrary.stopLive();
        // Two rounds show that a screen-off after a disconnect still starts a check. Round i
        // expects exactly i Off frames and one more nativeStop start.
        for (int i = 1; i <= 2; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            // Copied into an effectively final local for the lambda.
            int offs = i;
            await(() -> pc.received.stream().filter(f -> f.cmd == 0x2001 && f.text.startsWith("{Off}")).count() == offs);
            assertEquals("nativeStop", shadowOf(app).getNextStartedService().getAction());
        }
    }
}
