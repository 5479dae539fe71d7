package com.evrovex.screensync.demo.PhysicalShow;

/**
 * Thrown by {@link AudioCapture#initMetaData()} when the microphone recorder cannot be set up.
 */
public class AudioConfigurationException extends Exception {
    /**
     * The message names the failing step, or the error code from getMinBufferSize.
     */
    public AudioConfigurationException(String message) {
        super(message);
    }
}
