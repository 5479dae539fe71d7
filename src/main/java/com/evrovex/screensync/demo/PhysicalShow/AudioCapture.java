package com.evrovex.screensync.demo.PhysicalShow;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.evrovex.screensync.demo.Constants.Constants;

/**
 * Microphone capture: a 48 kHz mono 16-bit AudioRecord (16 kHz when 48 kHz is not supported).
 * The encode threads read getBufferSizeInBytes() bytes at a time and put each read whole into one
 * codec input buffer, so that size is kept at or below the codec's 10240-byte input size.
 */
public class AudioCapture {
    private static final int MAX_READ_SIZE = 10240;
    private AudioRecord audioRecord;
    private int bufferSizeInBytes;

    public void initMetaData() throws AudioConfigurationException {
        int sampleRate = Constants.MIKE_SAMPLE_RATE_IN_HZ;
        int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code for an unsupported rate. In that case the
        // default rate is tried once.
        if (minSize <= 0) {
            sampleRate = Constants.MIKE_DEFAULT_SAMPLE_RATE_IN_HZ;
            minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        }
        if (minSize <= 0) {
            throw new AudioConfigurationException("getMinBufferSize error: " + minSize);
        }
        // One read must fit one codec input buffer. For example, minSize 3840 reads 3840 bytes,
        // and minSize 16000 reads 10240.
        bufferSizeInBytes = Math.min(minSize, MAX_READ_SIZE);
        // The recorder's own buffer stays at minSize even when reads are smaller.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minSize);
        // The constructor does not throw on a bad setup, so the state is checked here.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new AudioConfigurationException("AudioRecord not initialized");
        }
    }

    public void startCapture() throws StartRecordingException {
        audioRecord.startRecording();
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new StartRecordingException("AudioRecord not recording");
        }
    }

    /**
     * This is null before initMetaData() and after endCapture().
     */
    public AudioRecord getInstance() {
        return audioRecord;
    }

    public int getBufferSizeInBytes() {
        return bufferSizeInBytes;
    }

    public void endCapture() {
        // A second call finds null and does nothing. stop() runs only while recording.
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }
}
