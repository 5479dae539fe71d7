/*
 * Plays a stream of AAC frames. start must succeed before decode does anything: it opens a
 * streaming AudioTrack and starts an AAC decoder. Each decode call queues one frame and then
 * drains all ready PCM into the track. decode is synchronized, so frames from several threads go
 * in one at a time.
 */
package com.evrovex.screensync.Utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Decodes the received AAC (ADTS, 48 kHz mono) to PCM and plays it on an AudioTrack.
 */
public class AACDecoderUtil {

    private static final String TAG = "AACDecoderUtil";
    private static final int SAMPLE_RATE = 48000;

    private MediaCodec decoder;
    private AudioTrack audioTrack;

    /**
     * Returns false on any failure. decoder stays null if the codec was not created, and decode
     * then returns at once.
     */
    public boolean start() {
        try {
            int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096), AudioTrack.MODE_STREAM);
            audioTrack.play();
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            // AudioSpecificConfig for AAC-LC, 48 kHz, mono; the frames carry ADTS headers.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x11, (byte) 0x88}));
            format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            decoder.configure(format, null, null, 0);
            decoder.start();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "start failed", e);
            return false;
        }
    }

    public synchronized void decode(byte[] buf, int length) {
        if (decoder == null) return;
        try {
            // Waits up to 10 ms (10000 µs) for an input buffer. If none frees up, this frame is
            // dropped, but the output is still drained.
            int in = decoder.dequeueInputBuffer(10000);
            if (in >= 0) {
                ByteBuffer buffer = decoder.getInputBuffer(in);
                buffer.clear();
                buffer.put(buf, 0, length);
                // Timestamps come from the monotonic clock in microseconds, so they only ever grow
                // between calls.
                decoder.queueInputBuffer(in, 0, length, System.nanoTime() / 1000, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int out;
            // The zero timeout drains only what is ready now. A format change keeps the loop
            // going, because continue re-checks the condition and dequeues again.
            while ((out = decoder.dequeueOutputBuffer(info, 0)) >= 0 || out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (out < 0) continue;
                // Sized by info.size and read from info.offset, so only the valid PCM bytes are
                // copied.
                byte[] pcm = new byte[info.size];
                ByteBuffer buffer = decoder.getOutputBuffer(out);
                buffer.position(info.offset);
                buffer.get(pcm);
                // In stream mode the write hands the PCM to the track; the copy is made first so
                // the codec buffer can be released right after.
                audioTrack.write(pcm, 0, pcm.length);
                // false because the output is not rendered to a surface; the buffer just goes back
                // to the codec.
                decoder.releaseOutputBuffer(out, false);
            }
        } catch (Exception e) {
            // A failing frame is only logged, and the next call tries again with the same decoder.
            Log.e(TAG, "decode failed", e);
        }
    }
}
