package com.evrovex.screensync.cast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordSaveFileAndPushServiceTest {

    @Test
    public void qualitySpinnerSetsEncoderBitrate() {
        ScreenRecordSaveFileAndPushService service = Robolectric.buildService(ScreenRecordSaveFileAndPushService.class).create().get();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.server_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        Spinner quality = activity.findViewById(R.id.select_articul);
        // The real AdapterView selection, which hands the listener the laid-out item view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            quality.setSelection(2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1000000, service.bitRate);
            quality.setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2000000, service.bitRate);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void nativeStopWhenIdleOnlyEndsTheService() {
        ServiceController<ScreenRecordSaveFileAndPushService> controller = Robolectric.buildService(ScreenRecordSaveFileAndPushService.class,
                new Intent().setAction("nativeStop")).create().startCommand(0, 1);
        assertEquals(true, shadowOf(controller.get()).isStoppedBySelf());
    }
}
