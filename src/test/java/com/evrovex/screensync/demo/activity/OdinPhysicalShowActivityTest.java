/*
 * Exercises OdinPhysicalShowActivity's camera booth with fake device hardware. It registers a
 * video encoder and an AAC encoder with the codec shadows and a microphone source that fills every
 * read. The camera's preview callback is fed one fixed frame by hand. setUp registers all of these
 * before the activity is built, links SocketService to a StandInPc, then fires the preview
 * surface's created callbacks. Tests observe effects through the PC's 0x6001 frames, encoder and
 * microphone counters, StreamerLibrary log lines, files on disk and private activity fields read
 * by reflection.
 */
package com.evrovex.screensync.demo.activity;

import static com.evrovex.screensync.demo.activity.Harness.await;
import static com.evrovex.screensync.demo.activity.Harness.link;
import static com.evrovex.screensync.demo.activity.Harness.wifiOnLoopback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrovex.filemanager.FileActivity;
import com.evrovex.screensync.demo.Constants.Constants;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.PhysicalShow.AudioCapture;
import com.evrovex.screensync.demo.PhysicalShow.OdinCamera;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OdinPhysicalShowActivityTest {
    /**
     * 1280*720*3/2 = 1,382,400 bytes, one 1280x720 frame at 1.5 bytes per pixel as in a 4:2:0 YUV
     * layout. The video encoder's input buffer gets the same size, so one whole frame fits.
     */
    private static final byte[] FRAME = new byte[1280 * 720 * 3 / 2];
    /**
     * Bumped from codec and recording threads, hence atomic; tests read them to see whether work
     * still arrives.
     */
    private final AtomicInteger encoded = new AtomicInteger();
    private final AtomicInteger audioEncoded = new AtomicInteger();
    private final AtomicInteger micReads = new AtomicInteger();
    private StandInPc pc;
    private SocketService socket;
    private ActivityController<OdinPhysicalShowActivity> controller;
    private OdinPhysicalShowActivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        wifiOnLoopback(app);
        // The device's encoders: each video frame becomes one H.264 slice, each PCM read one AAC packet.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME.length, 64, (in, out) -> {
            encoded.incrementAndGet();
            out.put(new byte[]{0, 0, 0, 1, 0x41, 1});
        }));
        // The AAC format is put in the codec list under the name that addEncoder then uses. A
        // codec lookup for 48 kHz mono AAC can then find it.
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(true).build())
                .build());
        ShadowMediaCodec.addEncoder("aac.encoder", new ShadowMediaCodec.CodecConfig(10240, 64, (in, out) -> {
            audioEncoded.incrementAndGet();
            out.put(new byte[]{0x21, 0x10});
        }));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Each read takes 5 ms and reports a full buffer. A running capture loop therefore
                // reads about 200 times a second, and any read after stopping shows up in
                // micReads.
                micReads.incrementAndGet();
                SystemClock.sleep(5);
                return sizeInBytes;
            }
        });
        pc = new StandInPc(0).start();
        socket = link(pc);
        controller = Robolectric.buildActivity(OdinPhysicalShowActivity.class).setup();
        activity = controller.get();
        SurfaceView surface = (SurfaceView) ((RelativeLayout) activity.findViewById(R.id.rl_preview)).getChildAt(0);
        // The shadow SurfaceView creates no surface by itself, so surfaceCreated is called on
        // every registered callback to let the camera preview start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Runs what the callbacks posted before any test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // Skips the lifecycle teardown when the activity has already been destroyed.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        socket.onDestroy();
        pc.close();
        // The microphone source is static in the shadow, so it is cleared before the next test.
        ShadowAudioRecord.clearSource();
    }

    private static Object field(Object target, String name) throws Exception {
        // Looks only at fields declared on the target's own runtime class, not inherited ones. A
        // missing name throws NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private Camera camera() throws Exception {
        // Goes through the activity's odinCamera to its camera field. The camera switch test
        // expects a different, previewing Camera here after a reopen.
        return (Camera) field(field(activity, "odinCamera"), "camera");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Drains the main looper so work posted by the click runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> boothFrames() {
        List<String> texts = new ArrayList<>();
        for (StandInPc.Frame f : pc.received) {
            if (f.cmd == 0x6001) texts.add(f.fields().get(0) + " " + f.fields().get(1));
        }
        return texts;
    }

    private static boolean pushedVideo() {
        // Video reaching the streamer is seen only through this log tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StreamerLibrary")) {
            if (item.msg.startsWith("pushVideo")) return true;
        }
        return false;
    }

    /** Takes a photo in picture mode and returns its file once the preview overlay shows it. */
    private File capture() throws Exception {
        // Selects picture mode first; outside it, the capture button starts a push instead, as the
        // push tests show.
        click(R.id.tv_picture_not_select);
        click(R.id.iv_pic_capture);
        shadowOf(camera()).invokePreviewCallback(FRAME);
        // Advances main-looper time by 250 ms so delayed work that shows the overlay gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_capture_preview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_physical_show).getVisibility());
        return new File((String) field(activity, "cameraCapturePath"));
    }

    @Test
    public void opensWithBackCameraPreviewAt720p() throws Exception {
        ShadowCamera camera = shadowOf(camera());
        assertTrue(camera.isPreviewing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1280, camera().getParameters().getPreviewSize().width);
        assertEquals(720, camera().getParameters().getPreviewSize().height);
    }

    @Test
    public void pushAnnouncesStreamAndFramesReachPushVideo() throws Exception {
        click(R.id.iv_pic_capture);
        // Outside picture mode the first press starts a push, announced with the loopback address
        // and port 8554.
        await(() -> boothFrames().contains("On 127.0.0.1:8554"));
        // Each poll feeds one more frame and then checks the log, so frames keep arriving until
        // one reaches pushVideo or about 5 s pass.
        await(() -> {
            shadowOf(camera()).invokePreviewCallback(FRAME);
            return pushedVideo();
        });
    }

    @Test
    public void stopAnnouncesOffAndFramesStop() throws Exception {
        click(R.id.iv_pic_capture);
        click(R.id.iv_pic_capture);
        await(() -> boothFrames().contains("Off 127.0.0.1:8554"));
        // A frame fed after the Off must not reach the encoder within 300 ms, and the camera's
        // byte queue must be empty.
        int before = encoded.get();
        shadowOf(camera()).invokePreviewCallback(FRAME);
        Thread.sleep(300);
        assertEquals(before, encoded.get());
        OdinCamera odinCamera = (OdinCamera) field(activity, "odinCamera");
        assertTrue(odinCamera.getByteQueue().isEmpty());
    }

    @Test
    public void captureWritesPortraitJpeg() throws Exception {
        File photo = capture();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the JPEG's bounds. 720x1280 is the 1280x720 preview turned to portrait.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(720, options.outWidth);
        assertEquals(1280, options.outHeight);
    }

    @Test
    public void uploadBroadcastsSendFile() throws Exception {
        File photo = capture();
        List<Intent> sent = new ArrayList<>();
        // Registered after the capture so only the upload's broadcast is caught; click's idle lets
        // the local broadcast be delivered before sent is read.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("SendFile"));
        click(R.id.tv_capture_upload);
        assertEquals(photo.getPath(), sent.get(0).getStringExtra("FilePath"));
        assertEquals(View.GONE, activity.findViewById(R.id.fl_capture_preview).getVisibility());
    }

    @Test
    public void editCropsThroughImageCropActivity() throws Exception {
        File photo = capture();
        click(R.id.tv_capture_edit);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(photo.getPath(), edit.getStringExtra("camera_path"));
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, edit).setup().get();
        View image = crop.findViewById(R.id.iv_crop);
        long t = SystemClock.uptimeMillis();
        // One drag from (100,100) to (200,300) is the only input before confirm.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 300, 0));
        crop.findViewById(R.id.tv_crop_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        // The crop's result is handed back to the booth activity by hand.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, result);
        String cropped = result.getStringExtra("camera_path");
        assertNotEquals(photo.getPath(), cropped);
        assertEquals(cropped, field(activity, "cameraCapturePath"));
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_capture_preview)).getDrawable();
        // The shown bitmap is smaller than the full 720x1280 photo and as wide as the decoded
        // cropped file.
        assertTrue(shown.getBitmap().getWidth() < 720 && shown.getBitmap().getHeight() < 1280);
        assertEquals(BitmapFactory.decodeFile(cropped).getWidth(), shown.getBitmap().getWidth());
    }

    @Test
    public void cancelDeletesPhoto() throws Exception {
        File photo = capture();
        click(R.id.iv_capture_cancel);
        assertFalse(photo.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_physical_show).getVisibility());
    }

    @Test
    public void cameraSwitchReopensFrontCamera() throws Exception {
        Camera back = camera();
        click(R.id.iv_camera_switch);
        // The back camera is released, and camera id 1 is the last one opened and is previewing.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void mikeSwitchPushesAudioThenStops() throws Exception {
        click(R.id.iv_mike_switch);
        AudioRecord record = ((AudioCapture) field(activity, "audioCapture")).getInstance();
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
        // Waits until the activity has handled its first audio frame, so audio is flowing before
        // the stop.
        await(() -> !activity.isFirstAudioFrame);
        click(R.id.iv_mike_switch);
        // After the second press the AudioRecord reports STATE_UNINITIALIZED.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        // 100 ms lets a read in progress finish. Over the next 200 ms a live loop at 5 ms a read
        // would add about 40 reads, so an unchanged count means capture stopped.
        Thread.sleep(100);
        int reads = micReads.get();
        Thread.sleep(200);
        assertEquals(reads, micReads.get());
    }

    @Test
    public void previewPictureIsTheNewestCapture() throws Exception {
        File dir = new File(Constants.PHYSICAL_SHOW_CAPTURE_PATH);
        dir.mkdirs();
        new File(dir, "a.jpg").createNewFile();
        new File(dir, "b.jpg").createNewFile();
        File[] files = dir.listFiles();
        // listFiles order is unspecified, so times are set by index. Any other file in the
        // directory is set to 1000 as well, which leaves files[1] at 5000 as the only newest.
        for (File f : files) f.setLastModified(1000);
        files[0].setLastModified(0);
        files[1].setLastModified(5000);
        assertEquals(files[1].getPath(), ReflectionHelpers.callInstanceMethod(activity, "getLastFromAppFilesDir"));
    }

    @Test
    public void thumbnailDuringPushAnnouncesOff() throws Exception {
        click(R.id.iv_pic_capture);
        // Tapping the thumbnail while pushing ends the push.
        click(R.id.iv_picture_preview);
        await(() -> boothFrames().contains("Off 127.0.0.1:8554"));
    }

    @Test
    public void pushWithoutCameraPermissionStartsNothing() throws Exception {
        // Only the camera is denied, and a separate activity is built under that state.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<OdinPhysicalShowActivity> denied = Robolectric.buildActivity(OdinPhysicalShowActivity.class).setup();
        denied.get().findViewById(R.id.iv_pic_capture).performClick();
        denied.pause().stop().destroy();
        // Checked right after destroy, without waiting.
        assertFalse(boothFrames().contains("On 127.0.0.1:8554"));
    }

    @Test
    public void thumbnailOpensFileManager() throws Exception {
        // Read before the click, since the assertion at the end expects this Camera to be
        // released.
        Camera camera = camera();
        click(R.id.iv_picture_preview);
        assertEquals(FileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
    }
}
