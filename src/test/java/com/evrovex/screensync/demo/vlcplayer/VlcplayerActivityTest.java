/*
 * Runs VlcplayerActivity under Robolectric against a StandInPc linked through Harness, drives its
 * views with synthetic touches and clicks, and checks the text frames the PC logs for each command
 * number. Main-looper work runs only when a test calls idle() or later(), and later() also moves
 * the clock that event times and gesture timeouts read.
 */
package com.evrovex.screensync.demo.vlcplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.activity.Harness;
import com.evrovex.screensync.demo.widget.ClickImageView;
import com.evrovex.screensync.pc.StandInPc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Screen 1020x600 px: a 960x540 video column (2x to 1920x1080) between two 30 px bands. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1020dp-h600dp-land-mdpi")
public class VlcplayerActivityTest {
    private static final String URL = "rtsp://127.0.0.1:8554/desktop";
    private StandInPc pc;
    private ActivityController<VlcplayerActivity> controller;
    private VlcplayerActivity activity;

    @Before
    public void setUp() throws Exception {
        pc = new StandInPc(0).start();
        Harness.link(pc);
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume. idle() then runs the work
        // those steps posted to the main looper before any test reads views.
        controller = Robolectric.buildActivity(VlcplayerActivity.class, new Intent(app, VlcplayerActivity.class).putExtra("url", URL)).setup();
        idle();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        pc.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The time between events comes only from later()
        // moving the looper clock.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers at (x0,y) and (x1,y) while the first stays down. */
    private static void twoFingers(View view, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].y = y;
        }
        coords[0].x = x0;
        coords[1].x = x1;
        long now = SystemClock.uptimeMillis();
        // For ACTION_POINTER_DOWN the caller packs the new pointer's index into the action's high
        // bits, as the spotlight test does with index 1.
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void later(int ms) {
        // Moves the looper clock forward by ms and runs every task that falls due, so delayed work
        // such as long-press checks can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The texts of the frames with this command the PC got, once there are at least n. */
    private List<String> frames(int cmd, int n) throws Exception {
        // Waits until the PC has logged at least n frames, then returns all of them. Any extra
        // frame therefore fails the exact-list assertions.
        Harness.await(() -> Harness.sent(pc, cmd).size() >= n);
        return Harness.sent(pc, cmd);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void key(Object tag) {
        activity.findViewById(R.id.keybord).findViewWithTag(tag).performClick();
    }

    @Test
    public void playsTheUrlOnTheVlcPlayer() throws Exception {
        // These private fields are read by reflection, so renaming mVlcModel or mMediaPlayer
        // breaks this test at run time, not at compile time.
        VlcModel model = ReflectionHelpers.getField(activity, "mVlcModel");
        MediaPlayer player = ReflectionHelpers.getField(model, "mMediaPlayer");
        assertEquals(URL, player.getMedia().getUri().toString());
        assertTrue(player.isPlaying());
        // Polls up to 250 times 20 ms, about 5 s, because the video output may attach its views
        // after setup returns.
        for (int i = 0; i < 250 && !player.getVLCVout().areViewsAttached(); i++) {
            Thread.sleep(20);
        }
        assertTrue(player.getVLCVout().areViewsAttached());
    }

    @Test
    public void touchPadSendsTapsDragsAndLongPressesAsMouseFrames() throws Exception {
        View pad = activity.findViewById(R.id.keybord);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 80);
        touch(pad, MotionEvent.ACTION_UP, 100, 80);
        later(1000);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 80);
        later(100);
        touch(pad, MotionEvent.ACTION_MOVE, 300, 280);
        later(300);
        touch(pad, MotionEvent.ACTION_MOVE, 300, 280); // held still: no fling
        later(50);
        touch(pad, MotionEvent.ACTION_UP, 300, 280);
        later(1000);
        // This press is held 1000 ms without moving. The expected list shows it as a {1} down/up
        // pair followed by a {2} down/up pair at the same point.
        touch(pad, MotionEvent.ACTION_DOWN, 50, 130);
        later(1000);
        touch(pad, MotionEvent.ACTION_UP, 50, 130);
        // Pad points map as x*2 and (y-30)*2, where 30 px is the band above the picture. So
        // (100,80) gives (200,100), (300,280) gives (600,500) and (50,130) gives (100,200).
        assertEquals(Arrays.asList("{1}{down}{200,100}", "{1}{up}{200,100}",
                "{1}{down}{200,100}", "{1}{move}{600,500}", "{1}{up}{600,500}",
                "{1}{down}{100,200}", "{1}{up}{100,200}", "{2}{down}{100,200}", "{2}{up}{100,200}"), frames(0x3102, 9));
    }

    /** A screen too narrow for bands: the 960x540 picture sits 70 px in from the column's left edge. */
    @Test
    @Config(qualifiers = "w1160dp-h540dp-land-mdpi")
    public void touchIsMappedFromThePictureNotTheColumn() throws Exception {
        View pad = activity.findViewById(R.id.keybord);
        // Here there is no band above the picture, but the picture starts 70 px in, so (170,100)
        // maps to ((170-70)*2, 100*2) = (200,200).
        touch(pad, MotionEvent.ACTION_DOWN, 170, 100);
        touch(pad, MotionEvent.ACTION_UP, 170, 100);
        assertEquals(Arrays.asList("{1}{down}{200,200}", "{1}{up}{200,200}"), frames(0x3102, 2));
    }

    @Test
    public void keyboardSendsKeysWithTheHeldModifierUntilClosed() throws Exception {
        click(R.id.iv_keyboard);
        // findViewWithTag compares with equals, so the tag's type matters. Keys 17, 13 and the
        // empty key are found by String tags, and 65 by an Integer tag.
        key("17");
        key(65);
        key("13");
        key("");
        assertFalse(((ClickImageView) activity.findViewById(R.id.iv_keyboard)).isCheck());
        assertEquals(View.GONE, activity.findViewById(R.id.keybord).getVisibility());
        click(R.id.iv_keyboard);
        key(65);
        // 17 sends its own down/up and then prefixes 65 and 13. After closing and reopening, 65
        // goes out alone, so closing drops the held 17.
        assertEquals(Arrays.asList("{17}{down}{0,0}", "{17}{up}{0,0}", "{17+65}{down}{0,0}", "{17+65}{up}{0,0}",
                "{17+13}{down}{0,0}", "{17+13}{up}{0,0}", "{65}{down}{0,0}", "{65}{up}{0,0}"), frames(0x3102, 8));
    }

    @Test
    public void shiftedCharacterGoesOutAsShiftPlusItsKeyCode() throws Exception {
        click(R.id.iv_keyboard);
        key(16);
        key(65);
        key(49);
        // Unlike 17, pressing 16 sends no frame of its own. It still prefixes 49 after 65, so one
        // press stays held across keys.
        assertEquals(Arrays.asList("{16+65}{down}{0,0}", "{16+65}{up}{0,0}", "{16+49}{down}{0,0}", "{16+49}{up}{0,0}"),
                frames(0x3102, 4));
    }

    @Test
    public void doodleInkGoesOutAs5000AndTheEraserDeletesItAs5001() throws Exception {
        click(R.id.iv_doodle);
        View ink = activity.findViewById(R.id.gesture_track_view);
        assertEquals(View.VISIBLE, ink.getVisibility());
        touch(ink, MotionEvent.ACTION_DOWN, 100, 100);
        touch(ink, MotionEvent.ACTION_MOVE, 300, 100);
        touch(ink, MotionEvent.ACTION_MOVE, 300, 300);
        touch(ink, MotionEvent.ACTION_UP, 300, 300);
        StandInPc.Frame added = pc.await(0x5000, 5000);
        // Ink uses the pad's mapping: (100,100) becomes (100*2, (100-30)*2) = (200,140). Field 3
        // holds the point list, and field 0 is what the delete frame echoes.
        assertEquals("(200,140)(600,140)(600,540)", added.fields().get(3));

        click(R.id.iv_eraser);
        touch(ink, MotionEvent.ACTION_DOWN, 150, 150);
        // The eraser's first leg, along y=150 from x=150 to 350, crosses the stroke's vertical
        // segment at x=300.
        touch(ink, MotionEvent.ACTION_MOVE, 350, 150);
        touch(ink, MotionEvent.ACTION_MOVE, 350, 250);
        touch(ink, MotionEvent.ACTION_MOVE, 150, 250);
        touch(ink, MotionEvent.ACTION_UP, 150, 250);
        assertEquals("{" + added.fields().get(0) + "}", pc.await(0x5001, 5000).text);
    }

    @Test
    public void spotlightSendsOnMoveZoomAndOff() throws Exception {
        click(R.id.iv_light);
        View light = activity.findViewById(R.id.light_view);
        touch(light, MotionEvent.ACTION_DOWN, 100, 100);
        touch(light, MotionEvent.ACTION_MOVE, 150, 120);
        // A one-finger drag of (50,20), doubled, gives the 100.0_40.0 offset in the second frame.
        touch(light, MotionEvent.ACTION_UP, 150, 120);
        touch(light, MotionEvent.ACTION_DOWN, 100, 100);
        twoFingers(light, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 400, 100);
        twoFingers(light, MotionEvent.ACTION_MOVE, 100, 500, 100);
        // The finger gap grows from 300 to 400 and then to 600 px. The expected 1.5 equals 600/400
        // for this last move.
        twoFingers(light, MotionEvent.ACTION_MOVE, 100, 700, 100);
        click(R.id.iv_light);
        assertEquals(Arrays.asList("{1}{1}{0_0}{1}", "{1}{1.0}{100.0_40.0}{1}", "{1}{1.0}{0_0}{1}", "{1}{1.5}{0_0}{1}",
                "{3}{1}{0_0}{1}"), frames(0xF003, 5));
    }

    @Test
    public void exitGoesThroughTheDialogAndSendsOff() throws Exception {
        click(R.id.iv_play);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertTrue(activity.isFinishing());
        // The activity is only marked finishing here. The controller drives pause, stop and
        // destroy, and the off frames are checked after that.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("{3}{1}{0_0}{1}"), frames(0xF003, 1));
        assertEquals("{Off}{}", pc.await(0x3001, 5000).text);
    }
}
