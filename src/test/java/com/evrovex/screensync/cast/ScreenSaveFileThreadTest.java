/*
 * Tests ScreenSaveFileThread, which drains a started AVC encoder into a file in a ScreenCapture
 * folder under the class's SDCARD_PATH. A shadow codec echoes each input buffer to its output, so
 * the file's bytes show which frames were written. One test expects frames queued at and after
 * exit() to still reach the file, up to the end-of-stream frame. The other makes the folder path a
 * plain file and expects the thread to end with no uncaught exception.
 */
package com.evrovex.screensync.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ScreenSaveFileThreadTest {

    private static MediaCodec startedEncoder() throws Exception {
        // the stand-in codec hands its input back, so the file holds what the encoder was fed
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
        codec.configure(MediaFormat.createVideoFormat("video/avc", 4, 8), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        return codec;
    }

    private static void feed(MediaCodec codec, int value, int flags) {
        // A timeout of -1 waits until an input buffer is free.
        int index = codec.dequeueInputBuffer(-1);
        byte[] frame = new byte[4];
        Arrays.fill(frame, (byte) value);
        codec.getInputBuffer(index).put(frame);
        // Presentation time is value * 1000 microseconds, so frame 1 sits at 1000 and frame 2 at
        // 2000.
        codec.queueInputBuffer(index, 0, 4, value * 1000, flags);
    }

    /** The thread's ScreenCapture folder (its storage path is taken once per class load), emptied. */
    private static File emptyCaptureDir() throws Exception {
        // SDCARD_PATH is private and static, so it is read reflectively with a null receiver.
        Field sdcard = ScreenSaveFileThread.class.getDeclaredField("SDCARD_PATH");
        sdcard.setAccessible(true);
        File dir = new File((String) sdcard.get(null), "ScreenCapture");
        File[] old = dir.listFiles();
        // listFiles returns null when the folder is missing; the null test in the loop condition
        // covers that case.
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        dir.delete();
        // Only the parent is made, leaving ScreenCapture itself for the thread or the next test to
        // create.
        dir.getParentFile().mkdirs();
        return dir;
    }

    @Test
    public void framesStillInTheEncoderAtStop_areWrittenToTheFile() throws Exception {
        File dir = emptyCaptureDir();
        MediaCodec codec = startedEncoder();
        ScreenSaveFileThread thread = new ScreenSaveFileThread(codec, 10000);
        thread.start();
        feed(codec, 1, 0);
        // exit() comes before the last frame, which carries BUFFER_FLAG_END_OF_STREAM; the
        // expected file shows the thread still drains up to that end.
        thread.exit();
        feed(codec, 2, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        thread.join(5000);

        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        // One file, holding frame 1's four bytes followed by frame 2's four.
        assertEquals("[1, 1, 1, 1, 2, 2, 2, 2]", Arrays.toString(Files.readAllBytes(files[0].toPath())));
    }

    @Test
    public void noWritableCaptureFolder_threadEndsWithoutCrashing() throws Exception {
        // ScreenCapture is a plain file, so no folder and no muxer can be made there
        emptyCaptureDir().createNewFile();
        ScreenSaveFileThread thread = new ScreenSaveFileThread(startedEncoder(), 10000);
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Catches any exception escaping run() instead of leaving it to the default handler.
        thread.setUncaughtExceptionHandler((t, e) -> crash.set(e));
        thread.start();
        thread.join(5000);

        // join waits at most 5 s, so isAlive being false proves the thread ended rather than the
        // join timing out.
        assertFalse(thread.isAlive());
        assertNull(crash.get());
    }
}
