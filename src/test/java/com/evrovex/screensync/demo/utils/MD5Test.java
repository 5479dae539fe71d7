/*
 * Pins MD5 hex output for the bytes of "abc", both from a string and from a file. It also pins the
 * push-file variant with argument 2 and the null returned for a missing path.
 */
package com.evrovex.screensync.demo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

public class MD5Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void digestsMatchKnownValues() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.encode("abc"));
        File file = tmp.newFile("a.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes("UTF-8"));
        }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.getFileMD5(file.getPath()));
        // Argument 2 gives a different digest from the plain file MD5 of the same file.
        assertEquals("187ef4436122d1cc2f40dc2b92f0eba0", FileUtils.getAVPushFileMD5(file.getPath(), 2));
        assertNull(FileUtils.getFileMD5(new File(tmp.getRoot(), "missing").getPath()));
    }
}
