package com.evrovex.screensync.cast;

import static org.junit.Assert.assertEquals;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OdinLoacalFilePushServiceTest {

    @Test
    public void startOnLocalMp4_broadcastsTheStreamUrl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File clip = new File(context.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[64]);
        }
        final List<String> urls = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                urls.add(intent.getStringExtra("localPushRtspUrl"));
            }
        }, new IntentFilter("com.intent.action.local.file.push.started"));

        Intent start = new Intent(context, OdinLoacalFilePushService.class)
                .putExtra(OdinLoacalFilePushService.LOCAL_FILE_PATH, clip.getAbsolutePath())
                .putExtra(OdinLoacalFilePushService.LOCAL_FILE_INDEX_PATH, "test.vts");
        Robolectric.buildService(OdinLoacalFilePushService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, urls.size());
        assertEquals("rtsp://127.0.0.1:8554/clip.mp4", urls.get(0));
    }
}
