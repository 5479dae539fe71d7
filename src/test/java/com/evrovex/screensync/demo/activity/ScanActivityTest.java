/*
 * Exercises ScanActivity, which finds PCs by UDP search and connects by pin, typed address or
 * scanned QR code. setUp starts a StandInPc server on TCP and UDP, points UdpBroadThread's static
 * port at it, grants permissions and builds the activity. A connection shows up as a started
 * service whose intent carries the PC's IP and port. That intent is read through startedService,
 * which waits because the service starts asynchronously. The QR test renders a real code into a
 * fake camera preview frame, so the capture screen decodes it as it would on a device.
 */
package com.evrovex.screensync.demo.activity;

import static com.evrovex.screensync.demo.activity.Harness.await;
import static com.evrovex.screensync.demo.activity.Harness.wifiOnLoopback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.socket.SocketService;
import com.evrovex.screensync.demo.socket.udp.UdpBroadThread;
import com.evrovex.screensync.demo.utils.SharedPreUtils;
import com.evrovex.screensync.demo.utils.NoFastClickUtils;
import com.evrovex.screensync.demo.widget.ConfirmNetworkDialog;
import com.evrovex.screensync.pc.StandInPc;
import com.evrovex.zxinglibrary.android.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private Application app;
    private StandInPc pc;
    private ActivityController<ScanActivity> controller;
    private ScanActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifiOnLoopback(app);
        pc = new StandInPc(0).start().startUdp(0);
        // UdpBroadThread.port is static, so it must be set before the activity starts searching,
        // or the search would miss the PC's UDP port.
        UdpBroadThread.port = pc.getUdpPort();
        // Granted before setup so the activity finds the permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler_view);
        shadowOf(app).clearStartedServices(); // the SocketService binding
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        pc.close();
    }

    private int searches() {
        int n = 0;
        // Counts the 0x1003 frames, the searches the PC has received so far.
        for (StandInPc.Frame f : pc.received) n += f.cmd == 0x1003 ? 1 : 0;
        return n;
    }

    private void pullDown() {
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 down to 400 on the list, with increasing event times, is enough to
        // trigger pull-to-refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the scan button as a first tap: the code's 500 ms fast-click guard keeps its last tap in a static. */
    private Intent openScanner() {
        ReflectionHelpers.setStaticField(NoFastClickUtils.class, "lastClickTime", 0L);
        activity.findViewById(R.id.ll_scan).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private Intent startedService() throws Exception {
        await(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void listsPcFoundBySearchAndPullToRefreshSearchesAgain() throws Exception {
        await(() -> list.getChildCount() == 1);
        assertEquals(StandInPc.NAME, ((TextView) list.getChildAt(0).findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) list.getChildAt(0).findViewById(R.id.tv_device_ip_address)).getText().toString());
        assertEquals(activity.getString(R.string.initial_connection), ((TextView) list.getChildAt(0).findViewById(R.id.tv_device_last_time)).getText().toString());

        pullDown();
        // After the pull the PC must have received a second search, and the same single row is
        // listed again.
        await(() -> searches() == 2 && list.getChildCount() == 1);

        pc.close(); // nobody answers now: the row must go
        pullDown();
        // Checked without waiting: once nobody answers, the row must already be gone when the
        // refresh ends.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void tappedPcAsksForPinAgainWhenWrongAndConnectsWithRightOne() throws Exception {
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        ((EditText) first.findViewById(R.id.edit_pin)).setText("wrong");
        first.findViewById(R.id.tv_confirm).performClick();
        // A wrong pin must bring up a new pin dialog and must not start a connection service.
        await(() -> ShadowDialog.getLatestDialog() != first);
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());
        assertNull(shadowOf(app).peekNextStartedService());

        ((EditText) second.findViewById(R.id.edit_pin)).setText(pc.pin);
        second.findViewById(R.id.tv_confirm).performClick();
        Intent link = startedService();
        assertEquals("127.0.0.1", link.getStringExtra("intentIp"));
        assertEquals(String.valueOf(pc.getPort()), link.getStringExtra("intentPort"));
        // A successful pin is saved under the PC's name followed by "PinCode".
        assertEquals(pc.pin, SharedPreUtils.getInstance().getString(StandInPc.NAME + "PinCode"));

        // The connection service is run by hand; once it connects, the scan screen finishes and
        // opens OperationalActivity.
        SocketService socket = Robolectric.buildService(SocketService.class, link).create().startCommand(0, 1).get();
        try {
            await(activity::isFinishing);
            assertEquals(OperationalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            socket.onDestroy();
        }
    }

    @Test
    public void typedIpConnectsOnTheSameNetworkOnly() throws Exception {
        activity.findViewById(R.id.iv_add).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_ip)).setText("10.1.2.3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请保持手机和电脑在同一局域网内", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());

        // Waiting 600 ms clears the 500 ms fast-click guard without touching its static, unlike
        // openScanner.
        SystemClock.sleep(600); // taps closer than 500 ms are dropped
        activity.findViewById(R.id.iv_add).performClick();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.edit_ip)).setText("127.0.0.1");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent link = startedService();
        assertEquals("127.0.0.1", link.getStringExtra("intentIp"));
        // A typed address connects on the fixed port 63345, not on pc.getPort().
        assertEquals("63345", link.getStringExtra("intentPort"));
    }

    /** Shows the text as a QR code to the camera of the capture screen and returns its result. */
    private Intent scan(Intent capture, String text) throws Exception {
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class, capture).setup().get();
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is square with the preview's height as its side, so it fits inside the preview
        // frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // A preview frame is a width*height luma plane followed by half as many chroma bytes,
        // hence width*height*3/2; filling with 255 makes it white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) frame[y * size.width + x] = 0;
        shadowOf(camera).invokePreviewCallback(frame);
        // A decoded code makes the capture screen finish with RESULT_OK and return its result
        // intent.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void qrCodeFromCameraConnects() throws Exception {
        Intent capture = openScanner();
        // The QR text holds %-separated fields, including the pin, address, TCP port and PC name
        // that the connection and saved pin are checked against.
        Intent result = scan(capture, "ScreenSync%1%" + pc.pin + "%0%127.0.0.1%" + pc.getPort() + "%" + StandInPc.NAME);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, result);
        Intent link = startedService();
        assertEquals("127.0.0.1", link.getStringExtra("intentIp"));
        assertEquals(String.valueOf(pc.getPort()), link.getStringExtra("intentPort"));
        assertEquals(pc.pin, SharedPreUtils.getInstance().getString(StandInPc.NAME + "PinCode"));
    }

    @Test
    public void shortCodeOpensQuickCastAndTwoFieldsAskForTheNetwork() {
        Intent capture = openScanner();
        // A code with two fields after "ScreenSync" (address and UDP port) opens
        // QuickScreenActivity instead of connecting.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("codedContent", "ScreenSync%127.0.0.1%" + pc.getUdpPort()));
        Intent quick = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuickScreenActivity.class.getName(), quick.getComponent().getClassName());
        assertEquals("127.0.0.1", quick.getStringExtra("intentIp"));
        assertEquals(String.valueOf(pc.getUdpPort()), quick.getStringExtra("intentPort"));

        capture = openScanner();
        // With only the address after "ScreenSync" and no port, a ConfirmNetworkDialog is shown
        // instead.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("codedContent", "ScreenSync%127.0.0.1"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmNetworkDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
