/*
 * Checks that PptChoiceActivity lists .ppt and .pptx files from the folders its tabs scan, leaves
 * out other files and dot-files, and that tapping a row sends a local "SendFile" broadcast with
 * the file's path. The files are created under external storage before the activity is built. Each
 * tab fragment carries its folder in a "PATH" argument, which list() uses to find that tab's
 * RecyclerView.
 */
package com.evrovex.screensync.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evrovex.screensync.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PptChoiceActivityTest {

    /**
     * Creates an empty file under external storage, making missing parent folders first; only
     * names and locations matter to the scan.
     */
    private static File file(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** The list of the tab that scans this folder. */
    private static RecyclerView list(PptChoiceActivity activity, String folder) {
        // Returns null if no fragment has that PATH argument, so a wrong folder name fails the
        // await with an exception.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments() != null && folder.equals(fragment.getArguments().getString("PATH"))) {
                return fragment.getView().findViewById(R.id.rlv_ppt);
            }
        }
        return null;
    }

    @Test
    public void listsPptFilesOfItsFoldersAndTapBroadcastsSendFile() throws Exception {
        // a.ppt and the nested talks/b.pptx are the two decks the Download tab must show;
        // notes.txt and .hidden.ppt below must not be counted.
        List<String> decks = Arrays.asList(file("Download/a.ppt").getPath(), file("Download/talks/b.pptx").getPath());
        file("Download/notes.txt");
        file("Download/.hidden.ppt");
        // The only file under tencent sits in TIMfile_recv, yet the await below expects the tab
        // with PATH "/tencent/QQfile_recv" to show exactly one item.
        file("tencent/TIMfile_recv/c.ppt");
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("SendFile"));

        PptChoiceActivity activity = Robolectric.buildActivity(PptChoiceActivity.class).setup().get();
        RecyclerView download = list(activity, "/Download");
        // Scanning happens asynchronously, so the test polls until both counts settle: 2 in
        // Download, 1 in the tencent tab.
        Harness.await(() -> download.getAdapter().getItemCount() == 2
                && list(activity, "/tencent/QQfile_recv").getAdapter().getItemCount() == 1);
        // A RecyclerView creates no child views until it is measured and laid out, so
        // getChildAt(0) would be null without these two calls.
        download.measure(0, 0);
        download.layout(0, 0, 320, 400);
        download.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sent.size());
        String path = sent.get(0).getStringExtra("FilePath");
        // The order of the two decks is not fixed, so the path only has to be one of them, and the
        // row's text must be that file's name.
        assertTrue(decks.contains(path));
        assertEquals(new File(path).getName(), ((TextView) download.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
    }
}
