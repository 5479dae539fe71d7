/*
 * Tests SettingActivity under Robolectric: the version label, the soft-encoder switch and its
 * saved preference, and the update check. For the update check a local HTTP server serves an
 * update XML whose LastVersion attribute the test sets before each click. The test then checks
 * whether the activity opens a browser on the file path, or shows the "new version" or "no info"
 * toast.
 */
package com.evrovex.screensync.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.utils.SharedPreUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Volatile because the HttpServer handler thread reads it while the test thread changes it
     * between clicks.
     */
    private volatile String lastVersion;

    @Test
    public void showsVersionAndFlipsTheEncoder() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The expected label is literal text, so this assertion has to change whenever the app's
        // version changes.
        assertEquals("v1.0.48", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        SwitchCompat soft = activity.findViewById(R.id.switch_soft);
        assertFalse(soft.isChecked());
        // The click goes to the row rather than to the switch itself; the switch must then be on
        // and "SoftCode" saved as true.
        activity.findViewById(R.id.ll_soft_code).performClick();
        assertTrue(soft.isChecked());
        assertTrue(SharedPreUtils.getInstance().getBoolean("SoftCode", false));
    }

    @Test
    public void updateCheckOpensBrowserForNewerVersionElseSaysSo() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back when the update URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Update_Android.xml", exchange -> {
            // The body is rebuilt on every request from lastVersion, so each click sees the
            // version set just before it.
            byte[] xml = ("<AutoUpdater><UpdateLevel Level=\"1\" LastVersion=\"" + lastVersion + "\"/><UpdateLog Log=\"fixes\"/>"
                    + "<UpdateFilePath Path=\"http://127.0.0.1/app.apk\"/></AutoUpdater>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, xml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(xml);
            }
        });
        server.start();
        try {
            // The URL preference is written before the activity is built and before any click, so
            // every update check goes to this server.
            SharedPreUtils.getInstance().putString("UpdateXmlUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/Update_Android.xml");
            SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
            // A patch bump and a minor bump over 1.0.48 must both count as newer and open
            // ACTION_VIEW on the XML's Path value.
            for (String newer : new String[]{"1.0.52", "1.1.0"}) {
                lastVersion = newer;
                activity.findViewById(R.id.ll_update).performClick();
                // The check finishes off the main thread, so poll; getNextStartedActivity then
                // consumes the intent so the next round waits for a fresh one.
                Harness.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
                Intent browser = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                assertEquals("http://127.0.0.1/app.apk", browser.getDataString());
            }

            // Same version as the label, so no browser should open and the "new_version" toast
            // must appear instead.
            lastVersion = "1.0.48";
            activity.findViewById(R.id.ll_update).performClick();
            Harness.await(() -> activity.getString(R.string.new_version).equals(ShadowToast.getTextOfLatestToast()));

            // With the server gone the request fails, which must produce the "no_info" toast.
            server.stop(0);
            activity.findViewById(R.id.ll_update).performClick();
            Harness.await(() -> activity.getString(R.string.no_info).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Also runs when an assertion fails before the server is stopped above.
            server.stop(0);
        }
    }
}
