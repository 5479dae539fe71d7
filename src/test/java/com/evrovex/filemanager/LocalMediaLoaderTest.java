/*
 * Checks LocalMediaLoader's recursive folder walk and its provider-backed loads, plus CommonUtil's
 * sort and path filters and FileComparator. The walk returns an RxJava stream that the tests
 * collect with toList().blockingGet(). loadFile instead reports through LocalMediaLoadListener,
 * loadComplete with the folders and loadFinish when done, so those tests drain the main looper and
 * sleep 10 ms per round, for up to 300 rounds, until the listener has fired.
 */
package com.evrovex.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.evrovex.filemanager.bean.FileInfo;
import com.evrovex.filemanager.bean.FolderInfo;
import com.evrovex.filemanager.utils.CommonUtil;
import com.evrovex.filemanager.utils.FileComparator;
import com.evrovex.filemanager.utils.FileUtil;
import com.evrovex.filemanager.utils.LocalMediaLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void folderWalkKeepsVisibleFilesWithTheSuffixesInAllSubfolders() throws Exception {
        File a = tmp.newFile("a.JPG");
        tmp.newFolder("sub");
        File b = tmp.newFile("sub/b.jpeg");
        tmp.newFile("c.png");
        tmp.newFile("sub/.d.jpg");
        // Suffixes match regardless of case (a.JPG), subfolders are walked (sub/b.jpeg), and other
        // suffixes (c.png) and dot-files (.d.jpg) are left out; results are compared as sets, so
        // only membership counts.
        List<File> found = LocalMediaLoader.listFiles(tmp.getRoot(), new String[]{"jpg", "jpeg"}).toList().blockingGet();
        assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(found));
    }

    @Test
    public void loaderKeepsItsTypesNonEmptyFilesInFoldersSortedByName() throws Exception {
        FakeMediaProvider media = FakeMediaProvider.install();
        File zetaPdf = media.add("Zeta/a.pdf", "application/pdf", 1, 10);
        File alphaOld = media.add("alpha/b.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", 1, 10);
        File alphaNew = media.add("alpha/n.xls", "application/vnd.ms-excel", 5, 10);
        media.add("alpha/c.doc", "application/msword", 2, 10);
        media.add("alpha/empty.pdf", "application/pdf", 3, 0);
        media.add("alpha/song.mp3", "audio/mpeg", 4, 10);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<FolderInfo> result = new ArrayList<>();
        // Of six provider rows only three qualify: the two spreadsheets in alpha and the pdf in
        // Zeta; empty.pdf is dropped for its 0 bytes, and c.doc and song.mp3 are not kept either.
        new LocalMediaLoader(activity, LocalMediaLoader.TYPE_FILE).loadFile(new LocalMediaLoader.LocalMediaLoadListener() {
            @Override
            public void loadComplete(List<FolderInfo> folders) {
                result.addAll(folders);
            }

            @Override
            public void loadFinish() {
            }
        });
        // Stops as soon as loadComplete has added anything, so the whole folder list must arrive
        // in one call.
        for (int i = 0; i < 300 && result.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, result.size());
        // alpha comes before Zeta, so folder names compare ignoring case; plain char order would
        // put 'Z' (90) before 'a' (97).
        assertEquals("alpha", result.get(0).getName());
        List<FileInfo> alpha = result.get(0).getInfos();
        assertEquals(2, alpha.size());
        // Within alpha, n.xls (date_added 5) comes before b.xlsx (date_added 1).
        assertEquals(alphaNew.getPath(), alpha.get(0).getFilePath());
        assertEquals(alphaOld.getPath(), alpha.get(1).getFilePath());
        assertEquals(zetaPdf.getPath(), result.get(1).getInfos().get(0).getFilePath());
    }

    @Test
    public void listsSortNewestFirstAndFilterTheAppsOwnFolders() throws Exception {
        File old = tmp.newFile("old.jpg");
        File recent = tmp.newFile("new.jpg");
        old.setLastModified(1000000L);
        recent.setLastModified(2000000L);
        List<FileInfo> list = new ArrayList<>(Arrays.asList(FileUtil.getFileInfoFromFile(old), FileUtil.getFileInfoFromFile(recent)));
        // Newest modification time first: 2,000,000 ms ahead of 1,000,000 ms.
        CommonUtil.listFileSortByModifyTime(list);
        assertEquals(recent.getPath(), list.get(0).getFilePath());

        // A res/drawable path and a null path are filtered out; a camera folder is kept.
        assertTrue(CommonUtil.pictureNeedFilter("/sdcard/res/drawable"));
        assertTrue(CommonUtil.pictureNeedFilter(null));
        assertFalse(CommonUtil.pictureNeedFilter("/sdcard/DCIM/Camera"));
        // A folder under the app's own package directory is filtered out; Movies is kept.
        assertTrue(CommonUtil.videoNeedFilter("/sdcard/com.evrovex.screensync.demo/photos"));
        assertFalse(CommonUtil.videoNeedFilter("/sdcard/Movies"));
    }

    @Test
    public void folderWalkTakesAFolderItCannotListAsEmpty() {
        File unlisted = new File(tmp.getRoot(), "gone") { // root lists every real folder: a missing one gives null too
            @Override
            public boolean isDirectory() {
                return true;
            }
        };
        // java.io.File.listFiles returns null for this path, and the walk must treat that as an
        // empty folder rather than fail.
        assertEquals(0, LocalMediaLoader.listFiles(unlisted, new String[]{"jpg"}).toList().blockingGet().size());
    }

    @Test
    public void filesOfTheSameTimeCompareEqual() throws Exception {
        File a = tmp.newFile("a.jpg");
        File b = tmp.newFile("b.jpg");
        a.setLastModified(1000000L);
        b.setLastModified(1000000L);
        FileInfo first = FileUtil.getFileInfoFromFile(a);
        // The same object and equal times must both give 0; Collections.sort may throw
        // IllegalArgumentException when a comparator breaks this contract.
        assertEquals(0, new FileComparator().compare(first, first));
        assertEquals(0, new FileComparator().compare(first, FileUtil.getFileInfoFromFile(b)));
    }

    @Test
    public void loadingTheSameTypeAgainDeliversItsFoldersAgain() throws Exception {
        FakeMediaProvider.install().add("Music/song.mp3", "audio/mpeg", 1, 10);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LocalMediaLoader loader = new LocalMediaLoader(activity, LocalMediaLoader.TYPE_AUDIO);
        final int[] counts = new int[2]; // folders delivered, loads finished
        // The same loader instance runs twice; each round waits until loadFinish has fired once
        // more.
        for (int round = 1; round <= 2; round++) {
            loader.loadFile(new LocalMediaLoader.LocalMediaLoadListener() {
                @Override
                public void loadComplete(List<FolderInfo> folders) {
                    counts[0] += folders.size();
                }

                @Override
                public void loadFinish() {
                    counts[1]++;
                }
            });
            for (int i = 0; i < 300 && counts[1] < round; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        // Two finishes and one folder per round, so loading the same type again delivers its
        // folders in full.
        assertEquals(2, counts[1]);
        assertEquals(2, counts[0]);
    }
}
