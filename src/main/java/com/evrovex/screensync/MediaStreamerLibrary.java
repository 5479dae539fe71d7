/*
 * Java entry points into the native library "test1", loaded when the class is initialized, with
 * instance methods to start, feed and stop a live push.
 */
package com.evrovex.screensync;

public class MediaStreamerLibrary {

    static {
        System.loadLibrary("test1");
    }

    public native String stringFromJNI();
    public native boolean startLive(String url, int push_type);
    public native void pushVideo(String byte_frame,int data_size);
    public native void pushAudio(String data, int data_size);

    public native int stopLive();
    public native boolean NotifyClient();
}
