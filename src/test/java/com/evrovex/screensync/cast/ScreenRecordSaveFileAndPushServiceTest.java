/*
 * Tests ScreenRecordSaveFileAndPushService under Robolectric, reusing granted() and
 * configurationChanged() from ScreenRecordServiceTest. One test drives MainActivity's quality
 * spinner and reads the resulting bitRate straight from a created service. Two tests send
 * nativeStop, with and without a session, and expect the service to stop itself. Another expects
 * ScreenRecordServiceRough.displayResizeFlag to change only after the orientation qualifier
 * changes.
 */
package com.evrovex.screensync.cast;

import static com.evrovex.screensync.cast.ScreenRecordServiceTest.configurationChanged;
import static com.evrovex.screensync.cast.ScreenRecordServiceTest.granted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Spinner;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordSaveFileAndPushServiceTest {

    /** Forgets the local receivers (a screen's, a service's) that an earlier test of this JVM registered. */
    @Before
    public void forgetLocalReceivers() {
        // getInstance hands back one shared instance, so registrations survive from test to test
        // unless removed; both maps are cleared together so neither still names an old receiver.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        ((Map<?, ?>) ReflectionHelpers.getField(manager, "mReceivers")).clear();
        ((Map<?, ?>) ReflectionHelpers.getField(manager, "mActions")).clear();
    }

    @Test
    public void qualitySpinnerSetsEncoderBitrate() {
        // Created but never started; the test reads its bitRate field directly.
        ScreenRecordSaveFileAndPushService service = Robolectric.buildService(ScreenRecordSaveFileAndPushService.class).create().get();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.server_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Answers the activity that the server_btn click started for a result, with RESULT_OK and
        // an empty Intent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        Spinner quality = activity.findViewById(R.id.select_articul);
        // The real AdapterView selection, which hands the listener the laid-out item view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // Position 2 gives 1000000 and position 1 gives 2000000, so the bitrate does not rise
            // with the index.
            quality.setSelection(2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1000000, service.bitRate);
            quality.setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2000000, service.bitRate);
        } finally {
            // Cleared in finally so the property cannot leak into later tests even when an
            // assertion fails.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void nativeStopWhenIdleOnlyEndsTheService() {
        // A nativeStop start on a service that never had a session.
        ServiceController<ScreenRecordSaveFileAndPushService> controller = Robolectric.buildService(ScreenRecordSaveFileAndPushService.class,
                new Intent().setAction("nativeStop")).create().startCommand(0, 1);
        assertEquals(true, shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void configurationChangeRebuildsTheCodecOnlyWhenOrientationChanges() throws Exception {
        ScreenRecordSaveFileAndPushService service = Robolectric.buildService(ScreenRecordSaveFileAndPushService.class, granted()).create().startCommand(0, 1).get();
        // Kept so that assertSame can prove an unchanged orientation leaves the same codec object
        // in place.
        Object codec = service.encoder;
        configurationChanged();
        // Read as a static field of ScreenRecordServiceRough, not through the service instance.
        assertFalse(ScreenRecordServiceRough.displayResizeFlag);
        assertSame(codec, service.encoder);
        // Adds the landscape qualifier, so the next broadcast reports a different orientation.
        RuntimeEnvironment.setQualifiers("+land");
        configurationChanged();
        assertTrue(ScreenRecordServiceRough.displayResizeFlag);
    }

    @Test
    public void secondNativeStopAfterASessionOnlyEndsTheServiceAgain() throws Exception {
        ServiceController<ScreenRecordSaveFileAndPushService> controller = Robolectric.buildService(ScreenRecordSaveFileAndPushService.class, granted()).create().startCommand(0, 1);
        // withIntent sets the intent for each later startCommand, so start ids 2 and 3 both carry
        // nativeStop.
        controller.withIntent(new Intent("nativeStop")).startCommand(0, 2).startCommand(0, 3);
        // After the second stop, encoder is still null and the service has again stopped itself.
        assertNull(controller.get().encoder);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
