/*
 * Checks that the camera encode thread turns NV21 frames into NV12 before feeding the AVC encoder,
 * and that it starts with the first queued frame. A shadow codec echoes input to output, so the
 * listener receives exactly the bytes the thread wrote into the encoder's input buffer. Four
 * frames are queued up front, and only the first output is compared.
 */
package com.evrovex.screensync.cast;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraHWEncodeThreadTest {

    @Test
    public void nv21Frames_reachTheListenerAsNv12WithUBeforeV() throws Exception {
        // the stand-in codec hands its input back, so the listener sees what the encoder was fed
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
        codec.configure(MediaFormat.createVideoFormat("video/avc", 4, 8), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        // 8x4 NV21 frames: luma 16 in the first, which must come out first (no input buffer lost), 17.. after; chroma pairs V=200 U=50
        LinkedTransferQueue<byte[]> frames = new LinkedTransferQueue<>();
        for (int n = 0; n < 4; n++) {
            // 32 luma bytes plus 16 interleaved chroma bytes: 4 * 8 * 3 / 2 = 48.
            byte[] nv21 = new byte[48];
            Arrays.fill(nv21, 0, 32, (byte) (16 + n));
            for (int i = 32; i < 48; i += 2) {
                // (byte) 200 is stored as -56; the expected array uses the same cast, so
                // Arrays.toString prints it identically on both sides.
                nv21[i] = (byte) 200;
                nv21[i + 1] = 50;
            }
            frames.put(nv21);
        }
        final LinkedBlockingQueue<byte[]> encoded = new LinkedBlockingQueue<>();
        // The same 4 and 8 as the codec format above; frames are taken from the transfer queue
        // filled before start.
        CameraHWEncodeThread thread = new CameraHWEncodeThread(frames, codec, new File("."), 4, 8);
        thread.setCameraH264HWEncoderListener((bytes, second, microSecond) -> encoded.add(bytes));
        thread.start();
        byte[] nv12 = encoded.poll(5, TimeUnit.SECONDS);
        thread.exit();
        thread.join(2000);

        // Expected NV12: the same luma, with each chroma pair swapped so U (50) comes before V
        // (200).
        byte[] expected = new byte[48];
        Arrays.fill(expected, 0, 32, (byte) 16);
        for (int i = 32; i < 48; i += 2) {
            expected[i] = 50;
            expected[i + 1] = (byte) 200;
        }
        // Luma 16 can come only from the first frame, so a match proves no input buffer was
        // skipped.
        assertEquals(Arrays.toString(expected), Arrays.toString(nv12));
    }
}
