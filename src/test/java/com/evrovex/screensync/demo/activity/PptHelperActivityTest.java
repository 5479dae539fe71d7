/*
 * Runs PptHelperActivity in landscape against a StandInPc server linked over loopback. It checks
 * the status query, syncing the PC's deck and page turns, pen, colour and eraser commands,
 * touch-to-mouse mapping and the closing frame. open() builds the activity and clears started
 * services, so later queue reads see only what the helper starts. loadPages() fakes the end of a
 * page-image transfer for deck "abc" with 3 pages, which most tests need before their controls
 * act. The touch tests derive the expected PC coordinates from the page area and the shape of the
 * deck's first page image.
 */
package com.evrovex.screensync.demo.activity;

import static com.evrovex.screensync.demo.activity.Harness.await;
import static com.evrovex.screensync.demo.activity.Harness.link;
import static com.evrovex.screensync.demo.activity.Harness.sent;
import static com.evrovex.screensync.demo.activity.Harness.wifiOnLoopback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.evrovex.filemanager.utils.CustomViewPager;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.socket.SocketService;
import com.evrovex.screensync.demo.utils.CommonUtils;
import com.evrovex.screensync.demo.utils.FileUtils;
import com.evrovex.screensync.demo.utils.SharedPreUtils;
import com.evrovex.screensync.demo.widget.ClickImageView;
import com.evrovex.screensync.demo.widget.ExitThumbnailDialog;
import com.evrovex.screensync.demo.widget.PPTHelperDialog;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * At mdpi one dp is one pixel, so with "+land" added in setUp the screen is 640x360 px; the
 * 580x360 page area in the touch tests comes from this size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class PptHelperActivityTest {
    private Application app;
    private StandInPc pc;
    private SocketService socket;
    private ActivityController<PptHelperActivity> controller;
    private PptHelperActivity activity;
    private CustomViewPager pager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must be applied before open() builds the activity, so the helper inflates its landscape
        // layout.
        RuntimeEnvironment.setQualifiers("+land"); // the app starts in portrait, the helper runs in landscape
        wifiOnLoopback(app);
        // Starts the PC server and links a SocketService to it before any test opens the helper.
        pc = new StandInPc(0).start();
        socket = link(pc);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        socket.onDestroy();
        pc.close();
    }

    private void open() {
        // Clearing started services after setup leaves only the page-image services on the queue
        // for the reads in the first test.
        controller = Robolectric.buildActivity(PptHelperActivity.class).setup();
        activity = controller.get();
        pager = activity.findViewById(R.id.pager_ppt);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
    }

    /** The end of a page-image transfer, as the data channel reports it: deck "abc" with 3 pages. */
    private void loadPages() {
        Bundle bundle = new Bundle();
        bundle.putString("fileId", "abc");
        bundle.putString("pageNum", "3");
        CommonUtils.sendLocalBroadcast(app, "PPT_Thumbnail", bundle);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        // Touches go straight to the drawing view that doodle mode shows; event time and down time
        // are 0 because only action and position matter.
        activity.findViewById(R.id.gtv_trackview).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void opensQueriesStatusAndSyncsPcDeckOverDataChannel() throws Exception {
        // The PC reports deck "abc" on page 2; since the pager is 0-based, item 1 is expected once
        // pages arrive.
        pc.pptId = "abc";
        pc.pptPage = 2;
        open();
        assertEquals("{}", pc.await(0x4504, 5000).text);
        await(() -> ShadowDialog.getLatestDialog() instanceof PPTHelperDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        StandInPc.Frame request = pc.await(0x4506, 5000);
        assertEquals("abc", request.fields().get(0));
        assertTrue(request.fields().get(2).startsWith("127.0.0.1:1343"));
        await(() -> pager.getAdapter().getCount() == 3);
        assertEquals(1, pager.getCurrentItem());
        // Each page image arrives as a started service with a 1-based "index"; its bytes must
        // begin with the JPEG start-of-image marker 0xFFD8.
        for (int page = 1; page <= 3; page++) {
            Intent image = shadowOf(app).getNextStartedService();
            assertEquals(String.valueOf(page), image.getStringExtra("index"));
            byte[] jpeg = image.getByteArrayExtra("remoteResponse");
            assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        }
    }

    @Test
    public void nextLastAndPagingSendPageTurnsAndPcTurnMovesPager() throws Exception {
        open();
        loadPages();
        activity.findViewById(R.id.tv_next).performClick();
        assertEquals("{next}", pc.await(0x4503, 5000).text);
        await(() -> pager.getCurrentItem() == 1);
        activity.findViewById(R.id.tv_last).performClick();
        await(() -> pager.getCurrentItem() == 0);
        // Jumping straight from item 0 to item 2 sends only the target page as a 1-based number,
        // "{3}", and never the page passed over, "{2}".
        pager.setCurrentItem(2);
        await(() -> sent(pc, 0x4502).contains("{3}"));
        assertFalse(sent(pc, 0x4502).contains("{2}"));
    }

    @Test
    public void doodleSetsPenAndColourAndEraserToggles() throws Exception {
        // The stored PlayerColor is the colour the first pen command carries.
        SharedPreUtils.getInstance().putString("PlayerColor", "00ff00");
        open();
        loadPages();
        activity.findViewById(R.id.iv_doodle).performClick();
        await(() -> sent(pc, 0x4505).contains("{Pen}{00ff00}"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gtv_trackview).getVisibility());
        // A second tap on the doodle button opens a colour popup whose first entry is e51c24.
        activity.findViewById(R.id.iv_doodle).performClick();
        RecyclerView colours = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.recycler_view);
        colours.measure(0, 0);
        colours.layout(0, 0, 300, 300);
        colours.getChildAt(0).performClick();
        await(() -> sent(pc, 0x4505).contains("{Pen}{e51c24}"));

        ClickImageView eraser = activity.findViewById(R.id.iv_eraser);
        eraser.performClick();
        assertTrue(eraser.isCheck());
        eraser.performClick();
        assertFalse(eraser.isCheck());
        // The four 0x4505 frames arrive in order: Pen 00ff00, Pen e51c24, Eraser, then Cancel on
        // the eraser's second tap, which also hides the drawing view.
        await(() -> sent(pc, 0x4505).size() == 4);
        assertEquals("{Eraser}{}", sent(pc, 0x4505).get(2));
        assertEquals("{Cancel}{}", sent(pc, 0x4505).get(3));
        assertEquals(View.GONE, activity.findViewById(R.id.gtv_trackview).getVisibility());
    }

    /** 16:9 pages in the 580x360 page area: bars of 17 px above and below; the centre is the PC's centre. */
    @Test
    public void touchesGoToPcAsMouseEventsIn1920x1080() throws Exception {
        // Worked mapping: a 580-wide page is 580*9/16 = 326 tall, leaving about 17 px above and
        // below; (290,180) gives 290*1920/580 = 960 and (180-17)*1080/326 = 540, and (300,180)
        // gives 993 across.
        open();
        loadPages();
        activity.findViewById(R.id.iv_doodle).performClick();
        // The down at (290,5) lies in the top bar, yet the expected down frame carries the same
        // point as the first move, {960,540}.
        touch(MotionEvent.ACTION_DOWN, 290, 5);
        touch(MotionEvent.ACTION_MOVE, 290, 180);
        touch(MotionEvent.ACTION_MOVE, 300, 180);
        touch(MotionEvent.ACTION_UP, 300, 180);
        await(() -> sent(pc, 0x3102).toString().contains("{up}"));
        assertEquals("[{1}{down}{960,540}, {1}{move}{960,540}, {1}{move}{993,540}, {1}{up}{993,540}]", sent(pc, 0x3102).toString());
    }

    /** 4:3 pages: 480 px wide between side bars, shown on the PC 1440 px wide from x 240. */
    @Test
    public void narrowPagesMapBetweenSideBars() throws Exception {
        // The deck's first page image is 400x300 (4:3), so the 360 px height sets the page to 480
        // wide with 50 px bars left and right.
        File first = new File(Environment.getExternalStorageDirectory(), "com.evrovex.screensync.demo/ppt/abc/1.jpg");
        first.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", first);
        open();
        loadPages();
        activity.findViewById(R.id.iv_doodle).performClick();
        // (20,180) is inside the left bar and is expected to produce no frame; (50,0) is the
        // page's top-left corner, mapping to x 240, y 0 on the PC.
        touch(MotionEvent.ACTION_DOWN, 20, 180);
        touch(MotionEvent.ACTION_DOWN, 50, 0);
        // (290,180) maps to (290-50)*1440/480+240 = 960 and 180*1080/360 = 540.
        touch(MotionEvent.ACTION_UP, 290, 180);
        await(() -> sent(pc, 0x3102).toString().contains("{up}"));
        assertEquals("[{1}{down}{240,0}, {1}{up}{960,540}]", sent(pc, 0x3102).toString());
    }

    /** A 16:9 deck touched first, then a 4:3 deck: its touches map between its own side bars. */
    @Test
    public void nextDeckWithOtherShapeMapsWithItsOwnBars() throws Exception {
        open();
        loadPages();
        activity.findViewById(R.id.iv_doodle).performClick();
        // No first-page image exists yet, so this down is mapped as a 16:9 page: (290,180) gives
        // {960,540}.
        touch(MotionEvent.ACTION_DOWN, 290, 180);
        File first = new File(Environment.getExternalStorageDirectory(), "com.evrovex.screensync.demo/ppt/abc/1.jpg");
        first.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", first);
        // Reloading deck "abc" after its first page becomes 4:3 must switch the mapping, so the up
        // at (50,0) lands at {240,0}.
        loadPages();
        touch(MotionEvent.ACTION_UP, 50, 0);
        await(() -> sent(pc, 0x3102).toString().contains("{up}"));
        assertEquals("[{1}{down}{960,540}, {1}{up}{240,0}]", sent(pc, 0x3102).toString());
    }

    @Test
    public void backSendsOff() throws Exception {
        open();
        loadPages();
        activity.onBackPressed();
        // Back sends an 0x4500 frame naming the deck with "Off" and "true", and the helper
        // finishes.
        assertEquals("{abc}{Off}{true}", pc.await(0x4500, 5000).text);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reusedHelperLoadsUploadedDeck() throws Exception {
        File deck = new File(app.getFilesDir(), "deck.pptx");
        Files.write(deck.toPath(), "slides".getBytes());
        open();
        // The helper is reused through newIntent rather than rebuilt; these two extras make it
        // load the thumbnails of the given local file.
        controller.newIntent(new Intent(app, PptHelperActivity.class).putExtra("need_self_load_ppt_thumbnail", true)
                .putExtra("need_self_load_ppt_thumbnail_path", deck.getPath()));
        // An ExitThumbnailDialog is showing while the deck loads and must be dismissed once the
        // pager has its 3 pages.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ExitThumbnailDialog);
        // The deck is identified to the PC by the MD5 of the whole file, which must be the first
        // field of the 0x4506 request.
        assertEquals(FileUtils.getFileMD5(deck.getPath()), pc.await(0x4506, 5000).fields().get(0));
        await(() -> pager.getAdapter().getCount() == 3);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
