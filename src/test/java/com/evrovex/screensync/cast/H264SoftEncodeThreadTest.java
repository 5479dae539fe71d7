/*
 * Tests the software H.264 encode thread end to end: ImageReaderBuffer captures go through
 * StreamerLibrary's encoder to the listener. In the first test, the listener also hands each
 * output to a local StreamServerThread. The checks read the Annex B output, expecting a sequence
 * parameter set (NAL header 0x67) first and an IDR unit (0x65) last that holds the black picture.
 * They also expect a library debug log reporting a push of two units. The second test starts the
 * thread on an empty queue and checks that a capture arriving later is still the first frame
 * encoded.
 */
package com.evrovex.screensync.cast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.evrovex.screensync.StreamerLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class H264SoftEncodeThreadTest {

    @Test
    public void rgbaFrames_reachPushVideoAsAnnexBUnits() throws Exception {
        // a black 4x2 capture whose rows carry 8 bytes of white padding, as an ImageReader hands them
        byte[] raw = new byte[2 * 24];
        // Each 24-byte row holds 16 bytes of pixel data, four RGBA pixels, followed by 8 padding
        // bytes of 255; the black expected output shows the padding is skipped.
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) (i % 24 < 16 ? 0 : 255);
        LinkedTransferQueue<ImageReaderBuffer> queue = new LinkedTransferQueue<>();
        // From the layout built above, 4, 2, 24 and 4 match width, height, row stride and bytes
        // per pixel.
        queue.put(new ImageReaderBuffer(0, 1, raw, 4, 2, 24, 4));

        final StreamServerThread server = new StreamServerThread();
        // Binds to loopback port 8554; the test fails at once if init returns false.
        assertTrue(server.init("127.0.0.1", 8554, false));
        // Sets the encoder to 4x2 before the thread starts taking frames.
        StreamerLibrary.h264EncoderInit(4, 2, 0);
        final LinkedBlockingQueue<byte[]> encoded = new LinkedBlockingQueue<>();
        H264SoftEncodeThread encoder = new H264SoftEncodeThread(queue, new File("."));
        encoder.setH264SoftEncoderListener(data -> {
            encoded.add(data);
            server.onFrameReady(data, 0, 0);
        });
        // Clears earlier log entries so the pushVideo check below sees only this run.
        ShadowLog.clear();
        encoder.start();
        byte[] first = encoded.poll(5, TimeUnit.SECONDS);
        encoder.exit();
        encoder.join(2000);
        server.exit();

        // first[4] follows the 4-byte start code 00 00 00 01; 0x67 is the NAL header of a sequence
        // parameter set.
        assertEquals(0x67, first[4]);
        // the IDR unit carries the black picture only: Y 16, U and V 128
        byte[] idr = {0, 0, 0, 1, 0x65, 16, 16, 16, 16, 16, 16, 16, 16, -128, -128, -128, -128};
        assertArrayEquals(idr, Arrays.copyOfRange(first, first.length - idr.length, first.length));
        boolean pushed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StreamerLibrary")) {
            // The |= keeps pushed true once any DEBUG entry starts with the text; nal types 7 and
            // 5 are SPS and IDR.
            pushed |= item.type == Log.DEBUG && item.msg.startsWith("pushVideo 1: 2 units (nal 7,5)");
        }
        assertTrue(pushed);
    }

    @Test
    public void noCaptureForTheFirst40ms_theFirstFrameEncodedIsTheFirstCapture() throws Exception {
        LinkedTransferQueue<ImageReaderBuffer> queue = new LinkedTransferQueue<>();
        StreamerLibrary.h264EncoderInit(4, 2, 0);
        final LinkedBlockingQueue<byte[]> encoded = new LinkedBlockingQueue<>();
        H264SoftEncodeThread encoder = new H264SoftEncodeThread(queue, new File("."));
        encoder.setH264SoftEncoderListener(encoded::add);
        encoder.start();
        // The queue stays empty for 200 ms, well past the 40 ms named in the test, before the
        // first capture arrives.
        Thread.sleep(200);
        // A row stride of 16 is exactly 4 pixels of 4 bytes, so this capture has no padding to
        // skip.
        queue.put(new ImageReaderBuffer(0, 1, new byte[32], 4, 2, 16, 4)); // black 4x2, no padding
        byte[] first = encoded.poll(5, TimeUnit.SECONDS);
        encoder.exit();
        encoder.join(2000);

        byte[] idr = {0, 0, 0, 1, 0x65, 16, 16, 16, 16, 16, 16, 16, 16, -128, -128, -128, -128};
        assertArrayEquals(idr, Arrays.copyOfRange(first, first.length - idr.length, first.length));
    }
}
