package com.evrovex.screensync.demo.PhysicalShow;

/**
 * Thrown by {@link AudioCapture#startCapture()} when the recorder does not start recording.
 */
public class StartRecordingException extends Exception {
    /**
     * The recorder stays allocated after this; endCapture() still releases it.
     */
    public StartRecordingException(String message) {
        super(message);
    }
}
