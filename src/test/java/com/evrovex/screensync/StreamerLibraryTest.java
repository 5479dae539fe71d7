package com.evrovex.screensync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The conversion and framing rules of the streamer library that the cast threads rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamerLibraryTest {

    @Test
    public void rgbaToI420_givesBt601PlanesYThenUThenV() {
        // 2x2 pure red: Y 82, U 90, V 240
        byte[] rgba = new byte[16];
        for (int i = 0; i < 16; i += 4) {
            rgba[i] = (byte) 255;
            rgba[i + 3] = (byte) 255;
        }
        byte[] i420 = new byte[6];
        StreamerLibrary.RgbaToI420(16781376, rgba, i420, 2, 2);
        assertArrayEquals(new byte[]{82, 82, 82, 82, 90, (byte) 240}, i420);
        // no size yet: the buffer is left as it was
        assertEquals(-1, StreamerLibrary.RgbaToI420(16781376, rgba, i420, 0, 0));
    }

    @Test
    public void nv21ToI420_splitsVuPairsIntoUThenVPlanes() {
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, /* V U */ 20, 10, 21, 11};
        byte[] i420 = new byte[12];
        StreamerLibrary.NV21ToI420(4, nv21, i420, 2, 0);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21}, i420);
    }

    @Test
    public void nv12Rotate_turnsBackCameraClockwiseAndFrontCameraCounterClockwise() {
        // 4x2 frame, luma rows 1 2 3 4 / 5 6 7 8, chroma pairs (10,20) (11,21)
        byte[] src = {1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 11, 21};
        byte[] dst = new byte[12];
        StreamerLibrary.NV12Rotate(0, src, dst, 4, 2);
        assertArrayEquals(new byte[]{5, 1, 6, 2, 7, 3, 8, 4, 10, 20, 11, 21}, dst);
        StreamerLibrary.NV12Rotate(1, src, dst, 4, 2);
        assertArrayEquals(new byte[]{4, 8, 3, 7, 2, 6, 1, 5, 11, 21, 10, 20}, dst);
    }

    @Test
    public void h264EncodeFrame_opensWithSpsAndEscapesStartCodesInThePayload() {
        StreamerLibrary.h264EncoderInit(2, 2, 0);
        byte[] first = StreamerLibrary.h264EncodeFrame(new byte[]{0, 0, 1, 9, 9, 9});
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 0, 2, 0, 2,
                0, 0, 0, 1, 0x65, 0, 0, 3, 1, 9, 9, 9}, first);
        assertEquals(0x41, StreamerLibrary.h264EncodeFrame(new byte[6])[4]);
        StreamerLibrary.encodeStop();
        assertEquals(0, StreamerLibrary.h264EncodeFrame(new byte[6]).length);
    }

    @Test
    public void aacEncodeFrame_framesPcmAsAdtsForTheGivenRateAndChannels() {
        StreamerLibrary.aacEncoderInit(1, 48000, 131072, "libfdk_aac");
        byte[] adts = StreamerLibrary.aacEncodeFrame(new byte[100], 10);
        // sync word, LC, 48 kHz (index 3), mono, frame length 17
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x4C, 0x40, 0x02, 0x3F, (byte) 0xFC}, java.util.Arrays.copyOf(adts, 7));
        assertEquals(17, adts.length);
        StreamerLibrary.aacEncodeStop();
    }
}
