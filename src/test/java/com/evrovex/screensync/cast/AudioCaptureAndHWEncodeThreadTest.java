/*
 * Checks that the audio capture thread passes its first microphone read through the AAC encoder to
 * the listener whole, behind a 7-byte ADTS header. A shadow encoder copies each input buffer to
 * its output, and a shadow AudioRecord fills every read with its read number. Because of this, the
 * payload bytes show which read came out first. The thread is started, the first encoded frame is
 * awaited, and the thread is stopped before any assertion runs.
 */
package com.evrovex.screensync.cast;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureAndHWEncodeThreadTest {

    @Test
    public void firstMicReadReachesTheListenerAsAnAdtsFrame() throws Exception {
        // the stand-in codec hands its input back; the n-th read is filled with n, so read 1 must come out first (no buffer lost)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private byte n;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Pre-increment makes the first read all 1s and the second all 2s; n is a byte, so
                // after 127 it wraps to -128.
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, ++n);
                return sizeInBytes;
            }
        });
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 64);
        record.startRecording();

        LinkedBlockingQueue<byte[]> encoded = new LinkedBlockingQueue<>();
        // The assertion below expects exactly 32 payload bytes after the header, the same 32
        // passed here.
        AudioCaptureAndHWEncodeThread thread = new AudioCaptureAndHWEncodeThread(record, codec, 32);
        thread.setAudioAACHWEncoderListener((aac, second, microSecond) -> encoded.add(aac));
        thread.start();
        // Waits at most five seconds; on timeout aac is null and the assertions fail with a
        // NullPointerException instead of hanging.
        byte[] aac = encoded.poll(5, TimeUnit.SECONDS);
        // Stopped before asserting so the thread does not keep reading after the test; join is
        // bounded at two seconds.
        thread.exit();
        thread.join(2000);

        byte[] expected = new byte[32];
        Arrays.fill(expected, (byte) 1);
        // 0xFF is the first byte of the ADTS sync word; the mask turns the signed byte into 0..255
        // so it compares equal to the int 255.
        assertEquals(0xFF, aac[0] & 0xFF);
        // Bytes from index 7 on are the payload after a 7-byte ADTS header with no CRC; comparing
        // strings prints both arrays on failure.
        assertEquals(Arrays.toString(expected), Arrays.toString(Arrays.copyOfRange(aac, 7, aac.length)));
    }
}
