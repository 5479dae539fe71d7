/*
 * Robolectric tests for SDCardActivity, the folder browser. One opens it from FileActivity's
 * internal storage entry and walks, sends and goes back through real files under external storage;
 * the others check how it handles the "UP_LOAD" and "UP_LOAD_Finish" local broadcasts across pause
 * and destroy.
 */
package com.evrovex.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDCardActivityTest {

    /**
     * Taps through the RecyclerView's own touch dispatch rather than performClick, so a
     * touch-based item listener sees it: a press and a release 50 ms apart, 5 px inside the row's
     * top-left corner. The looper is drained before, so the row is laid out, and after, so the
     * tap's work has run.
     */
    private static void tap(RecyclerView rv, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        View child = rv.findViewHolderForAdapterPosition(position).itemView;
        float x = child.getLeft() + 5;
        float y = child.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String name(RecyclerView rv, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_file_name)).getText().toString();
    }

    @Test
    public void morePageOpensTheBrowserThatWalksFoldersAndSendsATappedFile() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Root holds notes.txt, a dot-file and Docs; Docs holds b.txt and the empty folder Empty.
        FakeMediaProvider.write(new File(root, "notes.txt"), 10);
        FakeMediaProvider.write(new File(root, ".hidden"), 10);
        File doc = new File(root, "Docs/b.txt");
        FakeMediaProvider.write(doc, 10);
        new File(root, "Docs/Empty").mkdirs();
        SentFiles receiver = new SentFiles();
        List<Intent> sent = receiver.sent;

        FileActivity files = Robolectric.buildActivity(FileActivity.class).setup().get();
        files.findViewById(R.id.tv_internal_storage).performClick();
        Intent open = shadowOf(files).getNextStartedActivity();
        SDCardActivity browser = Robolectric.buildActivity(SDCardActivity.class, open).setup().get();
        RecyclerView rv = browser.findViewById(R.id.rv_sd_card);
        TextView path = browser.findViewById(R.id.tv_path);
        assertEquals(files.getString(R.string.file_internal_storage), ((TextView) browser.findViewById(R.id.tv_title_middle)).getText());
        // Two rows: the dot-file is hidden and the folder Docs comes before notes.txt.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Docs", name(rv, 0));
        assertEquals("notes.txt", name(rv, 1));

        tap(rv, 0);
        assertEquals(new File(root, "Docs").getAbsolutePath(), path.getText());
        // Inside Docs the folder Empty again comes first, so row 1 is b.txt.
        assertEquals("Empty", name(rv, 0));
        // Tapping a file sends it at once, with its path in "FilePath".
        tap(rv, 1);
        assertEquals(1, sent.size());
        assertEquals(doc.getPath(), sent.get(0).getStringExtra("FilePath"));

        tap(rv, 0);
        assertEquals(1, rv.getAdapter().getItemCount()); // only the empty view
        // Tapping the empty view sends nothing.
        tap(rv, 0);
        assertEquals(1, sent.size());

        // Back climbs one folder per press, Empty to Docs to root, and only at the root finishes
        // the activity.
        browser.onBackPressed();
        browser.onBackPressed();
        assertEquals(root.getAbsolutePath(), path.getText());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
        receiver.unregister();
    }

    private static ActivityController<SDCardActivity> open() {
        // The "path" extra sets the folder the browser opens on.
        Intent intent = new Intent().putExtra("path", Environment.getExternalStorageDirectory().getPath());
        return Robolectric.buildActivity(SDCardActivity.class, intent).setup();
    }

    private static void broadcast(Intent intent) {
        // Sent on the application's LocalBroadcastManager, then the looper is drained so receivers
        // run.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadFinishedWhileAwayLeavesNoLoadingDialog() {
        ActivityController<SDCardActivity> browser = open();
        // An "UP_LOAD" broadcast shows the loading dialog.
        broadcast(new Intent("UP_LOAD"));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        browser.pause();
        // The finish arrives while paused; after resume the dialog must not be left showing.
        broadcast(new Intent("UP_LOAD_Finish"));
        browser.resume();
        assertFalse(loading.isShowing());
        browser.pause().stop().destroy();
    }

    @Test
    public void closedBrowserNoLongerHearsUploads() {
        open().pause().stop().destroy();
        // After destroy, even an error-flagged finish broadcast must show no toast, so the
        // browser's receiver must be gone by then.
        broadcast(new Intent("UP_LOAD_Finish").putExtra("file_transfer_error_flag", true));
        assertNull(ShadowToast.getLatestToast());
    }
}
