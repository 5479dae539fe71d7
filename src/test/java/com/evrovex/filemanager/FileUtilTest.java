/*
 * Unit checks of FileUtil helpers: duration and size text, folder listing order, and the file-type
 * icon picked by suffix.
 */
package com.evrovex.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovex.filemanager.bean.FileInfo;
import com.evrovex.filemanager.utils.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void timeParseRoundsToSecondsAndCarriesIntoMinutes() {
        // Milliseconds round to whole seconds: 59600 gives 60 s, carried to "01:00"; 59400 gives
        // 59 s; 605000 gives 605 s, ten minutes and five.
        assertEquals("01:00", FileUtil.timeParse(59600));
        assertEquals("00:59", FileUtil.timeParse(59400));
        assertEquals("10:05", FileUtil.timeParse(605000));
    }

    @Test
    public void fileSizeTextPicksTheUnit() {
        // Zero alone prints without decimals; other sizes keep two in a larger unit where one
        // fits, e.g. 1536 / 1024 = 1.5 gives "1.50KB".
        assertEquals("0B", FileUtil.formatFileSize(0));
        assertEquals("512.00B", FileUtil.formatFileSize(512));
        assertEquals("1.50KB", FileUtil.formatFileSize(1536));
        assertEquals("2.00MB", FileUtil.formatFileSize(2 * 1048576));
    }

    @Test
    public void folderListingHidesHiddenEntriesAndPutsFoldersFirst() throws Exception {
        tmp.newFile("b.txt");
        tmp.newFile("A.TXT");
        tmp.newFile(".hidden");
        tmp.newFolder("zeta");
        // fileFilter drops the dot-file, leaving three entries; the listing then puts the folder
        // first, then A.TXT, then b.txt.
        File[] files = FileUtil.fileFilter(tmp.getRoot());
        assertEquals(3, files.length);
        List<FileInfo> infos = FileUtil.getFileInfosFromFileArray(files);
        assertArrayEquals(new String[]{"zeta", "A.TXT", "b.txt"},
                new String[]{infos.get(0).getFileName(), infos.get(1).getFileName(), infos.get(2).getFileName()});
        assertTrue(infos.get(0).isDirectory);
    }

    @Test
    public void fileIconFollowsTheSuffixInAnyCase() {
        // The suffix matches regardless of case; an unknown suffix gets ic_muc_flie_type_what.
        assertEquals(R.drawable.ic_muc_flie_type_f, FileUtil.getFileTypeImageId("/a/Report.PDF"));
        assertEquals(R.drawable.ic_muc_flie_type_v, FileUtil.getFileTypeImageId("clip.mp4"));
        assertEquals(R.drawable.ic_muc_flie_type_what, FileUtil.getFileTypeImageId("data.bin"));
    }
}
