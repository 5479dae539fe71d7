/*
 * Checks that two taps on RecordActivity's record button send the PC one 0xF002 frame with "On",
 * then one with "Off", over a SocketService linked to a StandInPc server.
 */
package com.evrovex.screensync.demo.activity;

import static com.evrovex.screensync.demo.activity.Harness.await;
import static com.evrovex.screensync.demo.activity.Harness.link;
import static com.evrovex.screensync.demo.activity.Harness.sent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.socket.SocketService;
import com.evrovex.screensync.pc.StandInPc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    private StandInPc pc;
    private SocketService socket;

    @Before
    public void setUp() throws Exception {
        pc = new StandInPc(0).start();
        socket = link(pc);
    }

    @After
    public void tearDown() throws Exception {
        socket.onDestroy();
        pc.close();
    }

    @Test
    public void buttonTurnsPcRecordingOnAndOff() throws Exception {
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        // Runs work the activity posted during setup before the first tap.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.ll_record).performClick();
        activity.findViewById(R.id.ll_record).performClick();
        // Frames reach the PC asynchronously, so the test waits for both before checking their
        // order.
        await(() -> sent(pc, 0xF002).size() == 2);
        assertEquals("[{On}{}, {Off}{}]", sent(pc, 0xF002).toString());
    }
}
