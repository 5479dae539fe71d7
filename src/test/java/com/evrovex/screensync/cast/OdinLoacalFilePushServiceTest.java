/*
 * Drives OdinLoacalFilePushService with Robolectric start commands and watches the
 * com.intent.action.local.file.push.started local broadcast, whose localPushRtspUrl extra holds
 * the RTSP address of the pushed file. Every file is a 64-byte zero file in the app cache folder.
 * The FLAC tests expect three things: the URL names a .wav with the FLAC's base name; a stop keeps
 * a WAV that existed before the push; and a later plain file or second FLAC is pushed under its
 * own name.
 */
package com.evrovex.screensync.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OdinLoacalFilePushServiceTest {

    @Test
    public void startOnLocalMp4_broadcastsTheStreamUrl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File clip = new File(context.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // Zero bytes only; the test expects a URL for the path without any real MP4 content.
            out.write(new byte[64]);
        }
        final List<String> urls = new ArrayList<>();
        // Registered before the service starts so the broadcast cannot be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                urls.add(intent.getStringExtra("localPushRtspUrl"));
            }
        }, new IntentFilter("com.intent.action.local.file.push.started"));

        Intent start = new Intent(context, OdinLoacalFilePushService.class)
                .putExtra(OdinLoacalFilePushService.LOCAL_FILE_PATH, clip.getAbsolutePath())
                .putExtra(OdinLoacalFilePushService.LOCAL_FILE_INDEX_PATH, "test.vts");
        // create() then startCommand with flags 0 and start id 1.
        Robolectric.buildService(OdinLoacalFilePushService.class, start).create().startCommand(0, 1);
        // Local broadcasts are posted to the main looper, so it is drained before asserting.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, urls.size());
        assertEquals("rtsp://127.0.0.1:8554/clip.mp4", urls.get(0));
    }

    /**
     * Creates or overwrites a 64-byte zero file with the given name in the cache folder.
     */
    private static File file(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return file;
    }

    /**
     * Builds a start intent for the file, with the index path fixed to test.vts.
     */
    private static Intent start(File file) {
        return new Intent(RuntimeEnvironment.getApplication(), OdinLoacalFilePushService.class)
                .putExtra(OdinLoacalFilePushService.LOCAL_FILE_PATH, file.getAbsolutePath())
                .putExtra(OdinLoacalFilePushService.LOCAL_FILE_INDEX_PATH, "test.vts");
    }

    /**
     * Registers a new receiver on each call that is never unregistered, and returns the live list
     * that receiver appends to.
     */
    private static List<String> urls() {
        final List<String> urls = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                urls.add(intent.getStringExtra("localPushRtspUrl"));
            }
        }, new IntentFilter("com.intent.action.local.file.push.started"));
        return urls;
    }

    @Test
    public void stopAfterAFlacWhoseWavWasThere_keepsThatWav() throws Exception {
        // The WAV exists before the FLAC push starts, and the test expects the stop not to delete
        // it.
        File wav = file("song.wav");
        ServiceController<OdinLoacalFilePushService> service = Robolectric.buildService(OdinLoacalFilePushService.class, start(file("song.flac"))).create().startCommand(0, 1);
        // An intent with action localFileStop and no component, delivered as start id 2 to the
        // same service instance.
        service.withIntent(new Intent("localFileStop")).startCommand(0, 2);
        assertTrue(wav.exists());
    }

    @Test
    public void plainFileAfterAFlac_pushesThePlainFile() throws Exception {
        List<String> urls = urls();
        // song.wav already exists, and the first expected URL names it, so the FLAC push is
        // reported under its WAV name.
        file("song.wav");
        ServiceController<OdinLoacalFilePushService> service = Robolectric.buildService(OdinLoacalFilePushService.class, start(file("song.flac"))).create().startCommand(0, 1);
        // A second start on the same instance, with an MP4, while the FLAC session is current.
        service.withIntent(start(file("clip.mp4"))).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Order is checked too: the FLAC's WAV first, then the MP4.
        assertEquals(Arrays.asList("rtsp://127.0.0.1:8554/song.wav", "rtsp://127.0.0.1:8554/clip.mp4"), urls);
    }

    @Test
    public void secondFlac_isPushedFromItsOwnTranscode() throws Exception {
        List<String> urls = urls();
        ServiceController<OdinLoacalFilePushService> service = Robolectric.buildService(OdinLoacalFilePushService.class, start(file("a.flac"))).create().startCommand(0, 1);
        // a.flac is stopped before b.flac starts; the second URL must name b.wav, not the a.wav
        // from the earlier transcode.
        service.withIntent(new Intent("localFileStop")).startCommand(0, 2);
        service.withIntent(start(file("b.flac"))).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("rtsp://127.0.0.1:8554/a.wav", "rtsp://127.0.0.1:8554/b.wav"), urls);
    }
}
