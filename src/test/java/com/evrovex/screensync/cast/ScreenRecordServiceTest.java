/*
 * Tests ScreenRecordService under Robolectric and supplies two helpers that
 * ScreenRecordSaveFileAndPushServiceTest also uses. One test listens for the
 * com.intent.action.screencast local broadcast and expects a nativeStop with no session to report
 * state 1 exactly once. granted() builds a nativeStart intent whose data extra carries a media
 * projection binder backed by a java.lang.reflect.Proxy. configurationChanged() sends the system
 * broadcast and drains the main looper. The other test expects the private displayResizeFlag to
 * stay false until the landscape qualifier is set, and to stay true on a repeat broadcast.
 */
package com.evrovex.screensync.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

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
                // -1 is recorded when a broadcast has no int state extra, so a missing extra fails
                // the assertion.
                states.add(intent.getIntExtra("state", -1));
            }
        }, new IntentFilter("com.intent.action.screencast"));

        Robolectric.buildService(ScreenRecordService.class, new Intent("nativeStop")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, states.size());
        assertEquals(1, (int) states.get(0));
    }

    /** The start intent of a granted capture, with a stand-in projection token, as ShareScreenUtils sends it. */
    public static Intent granted() throws Exception {
        Binder token = new Binder();
        // IMediaProjection is not in the public SDK, so it is loaded by name.
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        // The proxy answers asBinder with the token, any boolean method with true, any int method
        // with 0, and everything else, void methods included, with null.
        Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                method.getName().equals("asBinder") ? token : method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null);
        // attachInterface makes queryLocalInterface on the token return the proxy, so code turning
        // the binder back into the interface gets it without IPC.
        token.attachInterface((IInterface) projection, type.getName());
        Bundle result = new Bundle();
        // The extra key under which MediaProjectionManager looks for the projection binder in the
        // result data.
        result.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        // 720x1280 portrait, with RESULT_OK and the grant intent as data, as after the user
        // accepts the capture prompt.
        return new Intent("nativeStart").putExtra("ipaddress", "127.0.0.1").putExtra("width", 720).putExtra("height", 1280)
                .putExtra("resultCode", Activity.RESULT_OK).putExtra("data", new Intent("grant").putExtras(result));
    }

    /** Sends the system's configuration-changed broadcast, as after a rotation or a locale change. */
    static void configurationChanged() {
        // A context broadcast, not a LocalBroadcastManager one, so receivers registered for the
        // system action see it; idle() then runs them.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configurationChange_swapsCaptureSizeOnlyWhenOrientationChanges() throws Exception {
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, granted()).create().startCommand(0, 1);
        configurationChanged();
        // The field is private, so it is read by reflection; this broadcast carries the same
        // orientation as at start.
        assertFalse((Boolean) ReflectionHelpers.getField(service.get(), "displayResizeFlag"));
        RuntimeEnvironment.setQualifiers("+land");
        configurationChanged();
        assertTrue((Boolean) ReflectionHelpers.getField(service.get(), "displayResizeFlag"));
        // A second landscape broadcast leaves the flag true.
        configurationChanged();
        assertTrue((Boolean) ReflectionHelpers.getField(service.get(), "displayResizeFlag"));
        // Ends the session so the capture does not outlive the test.
        service.withIntent(new Intent("nativeStop")).startCommand(0, 2);
    }
}
