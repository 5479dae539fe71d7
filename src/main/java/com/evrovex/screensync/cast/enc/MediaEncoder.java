/*
 * Fixes the lifecycle of an encoder: prepare, then startRecording, then stopRecording. The
 * MediaEncoderListener given at construction hears when preparing and stopping are done. The
 * EncoderListener, set separately, receives each encoded buffer, so it has to be in place before
 * recording starts.
 */
package com.evrovex.screensync.cast.enc;

import java.io.IOException;

/**
 * A MediaCodec encoder: prepare, start, stop; each encoded buffer goes to the EncoderListener.
 */
public abstract class MediaEncoder {

    public interface EncoderListener {
        void onEncodeAFrame(byte[] dataBytes);
    }

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected final MediaEncoderListener mListener;
    /**
     * Not final and not set by the constructor; subclasses call it for every frame, so
     * setEncoderListener must come before startRecording.
     */
    protected EncoderListener mEncoderListener;

    protected MediaEncoder(MediaEncoderListener listener) {
        mListener = listener;
    }

    public void setEncoderListener(EncoderListener listener) {
        mEncoderListener = listener;
    }

    public abstract void prepare() throws IOException;

    public abstract void startRecording();

    public abstract void stopRecording();
}
