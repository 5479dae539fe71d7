package com.evrovex.screensync.ctrl;

import com.evrovex.screensync.StreamerLibrary;

/**
 * The RTSP client: plays the peer's stream through the streamer library, which hands video and
 * audio to the listeners set here.
 */
public class RTSPClient {

    public interface RTSPVideoListener {
        void videoCallBack(byte[] data, int size);
    }

    public interface RTSPVioceListener {
        void voiceCallBack(byte[] data, int size);
    }

    public interface RTSPInfoListener {
    }

    /**
     * Blocks until Stop() ends the session.
     */
    public static void Play(String url) {
        StreamerLibrary.playStart(url);
    }

    public static void Stop() {
        StreamerLibrary.playStop();
    }

    /**
     * Play blocks, so the listeners are set before it or from another thread.
     */
    public static void setRTSPVideoListener(RTSPVideoListener listener) {
        StreamerLibrary.setRTSPVideoListener(listener);
    }

    public static void setRTSPVoiceListener(RTSPVioceListener listener) {
        StreamerLibrary.setRTSPVoiceListener(listener);
    }
}
