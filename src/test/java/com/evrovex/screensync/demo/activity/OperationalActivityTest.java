/*
 * Runs OperationalActivity under Robolectric against a StandInPc server over loopback, checking
 * which frames the PC receives and which screens or services the activity starts. setUp links a
 * SocketService to the PC and waits for a preference flag before it builds the activity, so every
 * test starts with the link already up. Tests act through taps, local broadcasts, back presses or
 * the PC closing. They read results from three places: the PC's received frames, the shadowed
 * started-intent queues and the file record DAO. tearDown destroys the activity unless a test
 * already did, then ends the socket service before closing the PC.
 */
package com.evrovex.screensync.demo.activity;

import static com.evrovex.screensync.demo.activity.Harness.await;
import static com.evrovex.screensync.demo.activity.Harness.link;
import static com.evrovex.screensync.demo.activity.Harness.wifiOnLoopback;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.evrovex.filemanager.FileActivity;
import com.evrovex.screensync.cast.OdinLoacalFilePushService;
import com.evrovex.screensync.demo.KeepAlive.BackgroundMusicService;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.socket.SocketService;
import com.evrovex.screensync.demo.utils.CommonUtils;
import com.evrovex.screensync.demo.utils.FileUtils;
import com.evrovex.screensync.demo.utils.NoFastClickUtils;
import com.evrovex.screensync.demo.utils.SharedPreUtils;
import com.evrovex.screensync.demo.vlcplayer.VlcplayerActivity;
import com.evrovex.screensync.demo.widget.ExitScreenDialog;
import com.evrovex.screensync.pc.StandInPc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OperationalActivityTest {
    private Application app;
    private StandInPc pc;
    private SocketService socket;
    private ActivityController<OperationalActivity> controller;
    private OperationalActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifiOnLoopback(app);
        pc = new StandInPc(0).start();
        // With serverName empty, the pin goes under the key the app reads when no server name is
        // set, so the later registration frame carries pc.pin.
        SharedPreUtils.getInstance().putString("serverName", "");
        SharedPreUtils.getInstance().putString("serverNameIsNullPinCode", pc.pin);
        socket = link(pc);
        // The activity is built only after this flag turns true, so it never starts before the
        // link has answered.
        await(() -> SharedPreUtils.getInstance().getBoolean("received_device_request_times", false));
        controller = Robolectric.buildActivity(OperationalActivity.class).setup();
        activity = controller.get();
        // Runs work that onCreate and onResume posted to the main looper before any test acts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // destroyedBySystemAfterRegisteringStillUnregisters destroys the activity itself, so
        // destroy runs here only when the activity is still alive.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
        socket.onDestroy();
        pc.close();
    }

    private void tap(int id) {
        // NoFastClickUtils keeps the last tap time in a static, so consecutive taps (six in
        // eachMenuEntryOpensItsScreen) would otherwise be dropped as too fast; zeroing it makes
        // every tap count as a first tap.
        ReflectionHelpers.setStaticField(NoFastClickUtils.class, "lastClickTime", 0L);
        activity.findViewById(id).performClick();
    }

    /**
     * Sends the same local "SendFile" broadcast that the file-picking screens send, with the path
     * and the push type ("Upload" or "Push"), then idles the main looper so the receiver runs
     * before the test reads results.
     */
    private void sendFile(File file, String type) {
        Bundle extras = new Bundle();
        extras.putString("FilePath", file.getAbsolutePath());
        extras.putString("FilePushType", type);
        CommonUtils.sendLocalBroadcast(MyApp.getInstance(), "SendFile", extras);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextActivity() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, so an assertEquals against a class name fails
        // instead of throwing.
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Shared end state of every exit path: after pause the next started screen is ScanActivity,
     * tagged with the path that ended the session, the activity is finishing and no file records
     * are left.
     */
    private void assertBackAtLauncher(String from) throws Exception {
        controller.pause();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(from, scan.getStringExtra("from_activity_name"));
        assertTrue(activity.isFinishing());
        assertTrue(MyApp.getDaoSession().getFileRecordDao().loadAll().isEmpty());
    }

    @Test
    public void registersWithThePinWhenThePcAsksWhileKeptInForeground() throws Exception {
        // The test waits for 0x1101 first because the register frame and the 0x1101 frame come
        // back asynchronously after the PC's 0x1001 request.
        pc.send(0x1001, "");
        await(() -> pc.received.stream().anyMatch(f -> f.cmd == 0x1101));
        StandInPc.Frame register = pc.await(0x1002, 5000);
        // fields().get(3) is the fourth field of the 0x1002 frame; it must equal the pin stored in
        // setUp.
        assertEquals(pc.pin, register.fields().get(3));
        assertEquals("1048", pc.await(0x1101, 5000).fields().get(0));
        // Robolectric only records started services, so the keep-alive service is built by hand
        // here to check that it goes to the foreground with a notification.
        Intent keepAlive = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundMusicService.class.getName(), keepAlive.getComponent().getClassName());
        BackgroundMusicService service = Robolectric.buildService(BackgroundMusicService.class, keepAlive).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void destroyedBySystemAfterRegisteringStillUnregisters() throws Exception {
        pc.send(0x1001, "");
        await(() -> pc.received.stream().anyMatch(f -> f.cmd == 0x1101));
        // Drives the full pause, stop, destroy sequence as the system would; the 0x1201 frame must
        // still reach the PC.
        controller.pause().stop().destroy();
        assertNotNull(pc.await(0x1201, 5000));
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        // ids and screens are parallel arrays: tapping ids[i] must start screens[i], for example
        // tv_file_upload at index 4 opens FileActivity.
        int[] ids = {R.id.tv_phone_screen, R.id.tv_mobile_booth, R.id.tv_drawing_board, R.id.tv_phone_recording, R.id.tv_file_upload, R.id.tv_ppt_helper};
        Class<?>[] screens = {MainActivity.class, OdinPhysicalShowActivity.class, DrawingBoardActivity.class, RecordActivity.class, FileActivity.class, PptHelperActivity.class};
        for (int i = 0; i < ids.length; i++) {
            tap(ids[i]);
            assertEquals(screens[i].getName(), nextActivity());
        }
    }

    @Test
    public void fileFromFileManagerIsUploadedAndRecorded() throws Exception {
        File file = new File(app.getCacheDir(), "notes.txt");
        // "hello PC" is 8 bytes, which is the length the pulled copy must reach below.
        Files.write(file.toPath(), "hello PC".getBytes());
        sendFile(file, "Upload");
        // The 0x4000 frame for an upload is expected to have exactly 5 fields.
        assertEquals(5, pc.await(0x4000, 5000).fields().size());
        await(() -> MyApp.getDaoSession().getFileRecordDao().loadAll().size() == 1);
        assertEquals("notes.txt", MyApp.getDaoSession().getFileRecordDao().loadAll().get(0).getFileName());
        // StandInPc writes pulled files under the JVM temp directory; the test waits until the
        // copy there has all 8 bytes.
        File pulled = new File(System.getProperty("java.io.tmpdir"), "stand-in-pc-files/notes.txt");
        await(() -> pulled.exists() && pulled.length() == 8);
    }

    @Test
    public void mediaFileIsPushedAndItsControlScreenOpens() throws Exception {
        File clip = new File(app.getCacheDir(), "clip.mp4");
        // 64 zero bytes are enough: only the .mp4 name and the MD5 of the content matter for this
        // path.
        Files.write(clip.toPath(), new byte[64]);
        sendFile(clip, "Push");
        Intent push = shadowOf(app).getNextStartedService();
        // Other services may have been started before the push service, so earlier intents are
        // skipped until its intent comes up.
        while (!OdinLoacalFilePushService.class.getName().equals(push.getComponent().getClassName())) {
            push = shadowOf(app).getNextStartedService();
        }
        // The push service is started by hand because Robolectric does not run started services;
        // the 0x4000 frame is sent only once it runs.
        Robolectric.buildService(OdinLoacalFilePushService.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        StandInPc.Frame frame = pc.await(0x4000, 5000);
        assertEquals("rtsp://127.0.0.1:8554/clip.mp4", frame.fields().get(3));
        Intent control = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioVideoFilePusherControlActivity.class.getName(), control.getComponent().getClassName());
        // fileId is the MD5 over the first 5120 bytes as FileUtils computes it, and it must match
        // the frame's first field, which ties the control screen to the pushed file.
        assertEquals(FileUtils.getAVPushFileMD5(clip.getAbsolutePath(), 5120), control.getStringExtra("fileId"));
        assertEquals(frame.fields().get(0), control.getStringExtra("fileId"));
    }

    @Test
    public void desktopSyncOpensThePcStream() throws Exception {
        tap(R.id.tv_desktop_sync);
        // A dialog is showing while the activity waits for the PC's answer; the player start comes
        // later, hence the await.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VlcplayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("rtsp://127.0.0.1:8554/desktop", player.getStringExtra("url"));
    }

    @Test
    public void breakLinkUnregistersAndReturnsToLauncher() throws Exception {
        tap(R.id.tv_break_link);
        // "OperationalActivity" as the source shows the activity itself started the return, unlike
        // the PC-drop path below.
        assertBackAtLauncher("OperationalActivity");
        assertNotNull(pc.await(0x1201, 5000));
    }

    @Test
    public void backConfirmedUnregistersAndReturnsToLauncher() throws Exception {
        activity.onBackPressed();
        // onBackPressed alone only shows the exit dialog; nothing unregisters until its confirm
        // button is clicked.
        ExitScreenDialog dialog = (ExitScreenDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertBackAtLauncher("OperationalActivity");
        assertNotNull(pc.await(0x1201, 5000));
    }

    @Test
    public void pcDroppingTheLinkReturnsToLauncher() throws Exception {
        // The app's process is reported as running in the foreground before the drop, and the
        // return is expected to come from OperationalBroadcastReceiver.
        ActivityManager.RunningAppProcessInfo top = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        top.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(top));
        pc.close(); // the PC goes away, so the link's own reconnect cannot hide the drop
        await(activity::isFinishing);
        assertBackAtLauncher("OperationalBroadcastReceiver");
    }
}
