/*
 * Drives DrawingBoardActivity under Robolectric on a landscape 640x360 dp screen, with
 * SocketService linked to a StandInPc, and checks the frames the PC receives. Setup starts the PC
 * and links the service to it before any activity is built. Teardown destroys the service before
 * closing the PC. Strokes are fed to the board view as raw touch events, and frames are then read
 * from the PC by their command code.
 */
package com.evrovex.screensync.demo.activity;

import static com.evrovex.screensync.demo.activity.Harness.await;
import static com.evrovex.screensync.demo.activity.Harness.sent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.socket.SocketService;
import com.evrovex.screensync.demo.utils.MD5;
import com.evrovex.screensync.pc.StandInPc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingBoardActivityTest {
    private StandInPc pc;
    private SocketService socket;

    @Before
    public void setUp() throws Exception {
        pc = new StandInPc(0).start();
        socket = Harness.link(pc);
    }

    @After
    public void tearDown() throws Exception {
        socket.onDestroy();
        pc.close();
    }

    /** A stroke through the points (x, y, x, y, ...). */
    private static void stroke(View board, float... p) {
        // Needs at least one x, y pair and an even count. Every event carries time 0, and the
        // pointer lifts at the last pair.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        for (int i = 2; i < p.length; i += 2) {
            board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, p[i], p[i + 1], 0));
        }
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1], 0));
    }

    @Test
    public void sendsOnStrokesPageTurnsAndOff() throws Exception {
        ActivityController<DrawingBoardActivity> controller = Robolectric.buildActivity(DrawingBoardActivity.class).setup();
        DrawingBoardActivity activity = controller.get();
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Focus is given and the main looper drained first, and only then is the first frame
        // awaited.
        assertEquals("{On}{}", pc.await(0x7001, 5000).text);
        View board = activity.findViewById(R.id.gtv_board);
        stroke(board, 10, 10, 290, 10, 290, 180);
        activity.findViewById(R.id.iv_eraser).performClick();
        stroke(board, 200, 0, 200, 100, 100, 100);
        activity.findViewById(R.id.tv_next).performClick();
        activity.findViewById(R.id.tv_last).performClick();
        activity.findViewById(R.id.tv_last).performClick();
        controller.destroy();
        // There are exactly four frames. The second press of tv_last, already on page 1, adds
        // none, and destroying the activity adds the Off frame.
        await(() -> sent(pc, 0x7001).size() == 4);
        assertEquals("[{On}{}, {2}, {1}, {Off}{}]", sent(pc, 0x7001).toString());

        List<String> add = pc.await(0x5000, 5000).fields();
        assertEquals(MD5.encode(add.get(3)), add.get(0));
        // the 580x360 board mapped onto the PC's 1920x1080
        assertEquals("[6, ffff0000, (33,30)(960,30)(960,540), true]", add.subList(1, 5).toString());
        // The eraser path's leg at x=200 crosses the first stroke's y=10 leg at (200,10). The
        // 0x5001 frame carries that stroke's hash as its only field.
        assertEquals("{" + add.get(0) + "}", pc.await(0x5001, 5000).text);
    }
}
