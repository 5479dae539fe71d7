/*
 * Robolectric tests that drive FileActivity's All and Local pages against the media provider
 * installed in setUp, and read what the screen sends through the SentFiles receiver. Each test
 * must store an ActivityController in controller, since tearDown pauses, stops and destroys it and
 * would throw on null. Lists fill asynchronously from media scans, so tests call waitFor before
 * touching a list, and helpers such as click, row and sentPath drain the main looper so posted UI
 * work and local broadcasts have run before each assertion.
 */
package com.evrovex.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evrovex.filemanager.fragment.AllMainFragment;
import com.evrovex.filemanager.fragment.AudioFragment;
import com.evrovex.filemanager.fragment.DocFragment;
import com.evrovex.filemanager.fragment.LocalMainFragment;
import com.evrovex.filemanager.fragment.PhotoFragment;
import com.evrovex.filemanager.fragment.VideoFragment;
import com.evrovex.filemanager.utils.CommonUtil;
import com.evrovex.filemanager.utils.FileUtil;
import com.evrovex.filemanager.utils.ImagePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {
    /**
     * Installed in every setUp, whose onCreate builds a new in-memory table, so each test starts
     * with no media rows.
     */
    private FakeMediaProvider media;
    private ActivityController<FileActivity> controller;
    private LocalMainFragment local;
    private SentFiles sendFile;
    /**
     * The Intents recorded by sendFile in the order they were sent; tests read the "FilePath" and
     * "FilePushType" extras from them.
     */
    private List<Intent> sent;

    @Before
    public void setUp() {
        media = FakeMediaProvider.install();
        sendFile = new SentFiles();
        sent = sendFile.sent;
    }

    @After
    public void tearDown() {
        sendFile.unregister();
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 300 rounds of a looper drain plus a 10 ms sleep, about 3 s. The loop stops once
     * the count is reached or passed, and the exact assertion then also catches an overshoot such
     * as a duplicated row; the last idle lets the new rows bind.
     */
    private static void waitFor(RecyclerView rv, int count) throws InterruptedException {
        for (int i = 0; i < 300 && rv.getAdapter().getItemCount() < count; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(count, rv.getAdapter().getItemCount());
        idle();
    }

    private static <T extends Fragment> T page(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            // An exact class match, so a subclass of the wanted page would not be found.
            if (f.getClass() == type) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    private static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.rv_list);
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static View row(RecyclerView rv, int position) {
        // Drains the looper first so a recent adapter change or scroll is laid out; a position
        // with no bound holder returns null here and the call fails with a NullPointerException.
        idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private FileActivity openLocal() {
        controller = Robolectric.buildActivity(FileActivity.class).setup();
        FileActivity activity = controller.get();
        ((RadioButton) activity.findViewById(R.id.top_rg_local)).setChecked(true);
        idle();
        local = page(activity.getSupportFragmentManager().getFragments(), LocalMainFragment.class);
        return activity;
    }

    private void selectTab(int index) {
        ((TabLayout) local.getView().findViewById(R.id.tl_myfile)).getTabAt(index).select();
        idle();
    }

    private String sentPath(int index) {
        // Drained first so a send started by a click or a broadcast has reached the receiver.
        idle();
        return sent.get(index).getStringExtra("FilePath");
    }

    @Test
    public void opensOnTheAllPageAndSwitchesToTheLocalTabs() {
        controller = Robolectric.buildActivity(FileActivity.class).setup();
        FileActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.main_viewpager);
        assertEquals(0, pager.getCurrentItem());
        page(activity.getSupportFragmentManager().getFragments(), AllMainFragment.class);
        // The internal storage entry belongs to the All page, so its being shown confirms page 0
        // is on screen.
        assertTrue(activity.findViewById(R.id.tv_internal_storage).isShown());

        ((RadioButton) activity.findViewById(R.id.top_rg_local)).setChecked(true);
        idle();
        assertEquals(1, pager.getCurrentItem());
        local = page(activity.getSupportFragmentManager().getFragments(), LocalMainFragment.class);
        TabLayout tabs = local.getView().findViewById(R.id.tl_myfile);
        assertEquals(5, tabs.getTabCount());
        assertEquals(activity.getString(R.string.pic), tabs.getTabAt(1).getText());
        // With nothing checked, the size line reads check_num filled with "0B", the formatFileSize
        // text for zero.
        assertEquals(activity.getString(R.string.check_num, "0B"), ((TextView) local.getView().findViewById(R.id.tv_all_size)).getText());
    }

    @Test
    public void localTabsListTheDocumentsPicturesAudioAndVideosFound() throws Exception {
        media.add("Download/report.pdf", "application/pdf", 1, 100);
        media.add("DCIM/Camera/p1.jpg", "image/jpeg", 1, 100);
        media.add("Music/song.mp3", "audio/mpeg", 1, 100);
        File video = media.add("Movies/clip.mp4", "video/mp4", 1, 100);
        // 59600 ms rounds to 60 s, which is why the video row later reads "01:00".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(59600, 0));
        openLocal();
        List<Fragment> pages = local.getChildFragmentManager().getFragments();

        RecyclerView docs = list(page(pages, DocFragment.class));
        waitFor(docs, 1);
        // Document rows are grouped by folder: row 0 is the "Download" header, and clicking it
        // expands the folder so the file appears as row 1.
        assertEquals("Download", ((TextView) row(docs, 0).findViewById(R.id.tv_title)).getText());
        click(row(docs, 0));
        assertEquals("report.pdf", ((TextView) row(docs, 1).findViewById(R.id.tv_content)).getText());

        waitFor(list(page(pages, PhotoFragment.class)), 2); // the capture tile and the picture
        RecyclerView audio = list(page(pages, AudioFragment.class));
        waitFor(audio, 1);
        assertEquals("Music", ((TextView) row(audio, 0).findViewById(R.id.tv_title)).getText());

        RecyclerView videos = list(page(pages, VideoFragment.class));
        // Two rows: the capture tile at 0 and clip.mp4 at 1.
        waitFor(videos, 2);
        assertEquals("01:00", ((TextView) row(videos, 1).findViewById(R.id.tv_video_duration)).getText());
    }

    @Test
    public void checkedFileIsSentAndAudioFirstAsksUploadOrPush() throws Exception {
        File pdf = media.add("Download/report.pdf", "application/pdf", 1, 100);
        File song = media.add("Music/song.mp3", "audio/mpeg", 1, 100);
        openLocal();
        List<Fragment> pages = local.getChildFragmentManager().getFragments();
        View send = local.getView().findViewById(R.id.tv_send);

        RecyclerView docs = list(page(pages, DocFragment.class));
        waitFor(docs, 1);
        // Row 0 opens the folder, then row 1 checks report.pdf.
        click(row(docs, 0));
        click(row(docs, 1));
        click(send);
        assertEquals(pdf.getPath(), sentPath(0));
        // A document goes out straight away, with no push-type extra.
        assertNull(sent.get(0).getStringExtra("FilePushType"));

        selectTab(2);
        RecyclerView audio = list(page(pages, AudioFragment.class));
        waitFor(audio, 1);
        click(row(audio, 0));
        click(row(audio, 1));
        click(send);
        // Checked audio is not sent at once: the count stays 1 until the upload-or-push dialog is
        // answered.
        assertEquals(1, sent.size());
        Dialog ask = ShadowDialog.getLatestDialog();
        click(ask.findViewById(R.id.tv_push));
        assertEquals(song.getPath(), sentPath(1));
        // Choosing tv_push sends the song with FilePushType "Push".
        assertEquals("Push", sent.get(1).getStringExtra("FilePushType"));
    }

    @Test
    public void checkedPicturesAreSentOneByOneAsEachUploadFinishes() throws Exception {
        File newer = media.add("DCIM/Camera/p2.jpg", "image/jpeg", 2, 100);
        File older = media.add("DCIM/Camera/p1.jpg", "image/jpeg", 1, 200);
        // p2 is newer both by date_added (2 against 1) and by modification time (2,000,000 against
        // 1,000,000 ms), so after the capture tile at row 0, row 1 is p2 and row 2 is p1.
        older.setLastModified(1000000L);
        newer.setLastModified(2000000L);
        openLocal();
        selectTab(1);
        RecyclerView pictures = list(page(local.getChildFragmentManager().getFragments(), PhotoFragment.class));
        waitFor(pictures, 3);
        click(row(pictures, 1));
        click(row(pictures, 2));
        TextView size = local.getView().findViewById(R.id.tv_all_size);
        // Two checked files of 100 and 200 bytes give the count "2" and 300 bytes shown as
        // "300.00B".
        assertEquals(local.getString(R.string.count_num, "2", "300.00B"), size.getText());

        click(local.getView().findViewById(R.id.tv_send));
        // Only the first checked file is sent; the next one waits for the upload to finish.
        assertEquals(newer.getPath(), sentPath(0));
        // Each "UP_LOAD_Finish" local broadcast releases the next checked file, newest first.
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("UP_LOAD_Finish"));
        assertEquals(older.getPath(), sentPath(1));
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("UP_LOAD_Finish"));
        idle();
        // With no file left, a further finish sends nothing and the size line resets to "0B".
        assertEquals(2, sent.size());
        assertEquals(local.getString(R.string.check_num, "0B"), size.getText());
    }

    @Test
    public void videoTakenFromTheCaptureTileShowsInTheList() throws Exception {
        FileActivity activity = openLocal();
        selectTab(3);
        RecyclerView videos = list(page(local.getChildFragmentManager().getFragments(), VideoFragment.class));
        waitFor(videos, 1);
        click(row(videos, 0)); // the capture tile
        // The tile starts an activity for result; its Intent is kept to match the result delivered
        // later.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause().stop(); // the camera app is in front and records
        // The recorded video is written where ImagePicker.path points, with a 3000 ms duration so
        // its row reads "00:03".
        FakeMediaProvider.write(new File(ImagePicker.path), 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ImagePicker.path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The same order Android uses on return: start, then the result, then resume.
        controller.start();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        controller.resume();
        // The capture tile plus the new video.
        waitFor(videos, 2);
        assertEquals("00:03", ((TextView) row(videos, 1).findViewById(R.id.tv_video_duration)).getText());
    }

    @Test
    public void pullingUpTheVideosBeforeTheirFirstScanEndsAddsNothing() throws Exception {
        // A latch of 1 makes every provider query wait, up to 10 s, so the first video scan is
        // still running during the pull.
        FakeMediaProvider.hold = new CountDownLatch(1);
        try {
            openLocal();
            selectTab(3);
            View pull = page(local.getChildFragmentManager().getFragments(), VideoFragment.class).getView().findViewById(R.id.refresh_list);
            long t = SystemClock.uptimeMillis();
            // A press at y=300 and a move to y=100 drag 200 px upward while the scan waits.
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
        } finally {
            // Released in finally so a failed gesture cannot leave later queries waiting; a
            // counted-down latch blocks no one.
            FakeMediaProvider.hold.countDown();
        }
        // Exactly one row, the capture tile: pulling during the first scan must not add a second
        // set of rows once that scan ends.
        waitFor(list(page(local.getChildFragmentManager().getFragments(), VideoFragment.class)), 1);
    }

    @Test
    public void checkedPictureStaysCheckedAfterScrollingAwayAndBack() throws Exception {
        // 40 pictures plus the capture tile give 41 rows, enough that scrolling to the end can
        // move row 1 out of view and back.
        for (int i = 0; i < 40; i++) {
            media.add("DCIM/Camera/p" + i + ".jpg", "image/jpeg", i, 100);
        }
        openLocal();
        selectTab(1);
        RecyclerView pictures = list(page(local.getChildFragmentManager().getFragments(), PhotoFragment.class));
        waitFor(pictures, 41);
        click(row(pictures, 1));
        pictures.scrollToPosition(40);
        idle();
        pictures.scrollToPosition(0);
        // The check must survive the holder being rebound; row() drains the looper so the scroll
        // back has been laid out.
        assertTrue(((CheckBox) row(pictures, 1).findViewById(R.id.cb_file)).isChecked());
    }

    @Test
    public void recreatedScreenLeavesTheOldLocalPageDeaf() throws Exception {
        File pdf = media.add("Download/report.pdf", "application/pdf", 1, 100);
        openLocal();
        // Kept from the first LocalMainFragment, which recreate replaces with a new page.
        TextView oldSize = local.getView().findViewById(R.id.tv_all_size);
        controller.recreate();
        idle();
        // A check event for the pdf must not reach the old page, so its size line stays at "0B".
        CommonUtil.sendCheckReceiver(controller.get(), "check", FileUtil.getFileInfoFromFile(pdf));
        idle();
        assertEquals(controller.get().getString(R.string.check_num, "0B"), oldSize.getText());
    }
}
