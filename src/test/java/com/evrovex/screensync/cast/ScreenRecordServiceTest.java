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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordServiceTest {

    @Test
    public void nativeStop_withNothingRunning_reportsStopped() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Integer> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getIntExtra("state", -1));
            }
        }, new IntentFilter("com.intent.action.screencast"));

        Robolectric.buildService(ScreenRecordService.class, new Intent("nativeStop")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, states.size());
        assertEquals(1, (int) states.get(0));
    }
}
