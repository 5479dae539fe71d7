/*
 * Checks that AudioVideoFilePusherControlActivity's controls reach a StandInPc through a
 * SocketService set up by Harness.link. Play, pause twice, speed, a seek to 30000 and a volume of
 * 50 are each expected under their own command code, with payloads prefixed by {f1}. The test also
 * expects the progress bar to move after play. Destroying the activity is expected to start
 * OdinLoacalFilePushService with localFileStop.
 */
package com.evrovex.screensync.demo.activity;

import static com.evrovex.screensync.demo.activity.Harness.await;
import static com.evrovex.screensync.demo.activity.Harness.sent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.evrovex.screensync.cast.OdinLoacalFilePushService;
import com.evrovex.screensync.demo.R;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioVideoFilePusherControlActivityTest {
    private StandInPc pc;
    private SocketService socket;

    @Before
    public void setUp() throws Exception {
        pc = new StandInPc(0).start();
        socket = Harness.link(pc);
    }

    @After
    public void tearDown() throws Exception {
        // Torn down in reverse order of setUp, socket first, then the PC.
        socket.onDestroy();
        pc.close();
    }

    @Test
    public void controlsReachPcProgressMovesBarAndLeavingStopsPush() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioVideoFilePusherControlActivity.class)
                .putExtra("fileId", "f1").putExtra("duration", 60000);
        ActivityController<AudioVideoFilePusherControlActivity> controller = Robolectric.buildActivity(AudioVideoFilePusherControlActivity.class, intent).setup();
        AudioVideoFilePusherControlActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar progress = activity.findViewById(R.id.sb_progress);

        activity.findViewById(R.id.btn_play).performClick();
        assertEquals("{f1}", pc.await(0x4403, 5000).text);
        // Waits for the progress bar to move off 0 after play.
        await(() -> progress.getProgress() > 0);
        activity.findViewById(R.id.btn_pause).performClick();
        // Two pause clicks: the first sends Pause, the second Continue, as the 0x4402 assertion
        // shows.
        activity.findViewById(R.id.btn_pause).performClick();
        activity.findViewById(R.id.btn_speed).performClick();
        progress.setProgress(30000);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called directly,
        // as when a drag ends.
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        SeekBar volume = activity.findViewById(R.id.sb_volume);
        volume.setProgress(50);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        // The volume change is the last action, so the other commands are checked only after its
        // message arrives.
        await(() -> sent(pc, 0x4401).size() == 1);
        assertEquals("[{f1}{Pause}, {f1}{Continue}]", sent(pc, 0x4402).toString());
        // One speed click gives {2}.
        assertEquals("[{f1}{2}]", sent(pc, 0x4404).toString());
        assertEquals("[{f1}{30000}]", sent(pc, 0x4400).toString());
        assertEquals("[{f1}{50}]", sent(pc, 0x4401).toString());

        // Destroying the activity should start the push service; the last started service intent
        // is checked.
        controller.destroy();
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Intent stop = started.get(started.size() - 1);
        assertEquals("localFileStop", stop.getAction());
        assertEquals(OdinLoacalFilePushService.class.getName(), stop.getComponent().getClassName());
    }
}
