/*
 * Bridges Java code and the "streamer" native library. Static native methods cover live push,
 * frame conversion, H.264 and AAC coding, playback, casting and file pushing. The instance methods
 * forward data they receive to the registered listeners. The listeners live in static fields, so
 * every instance shares one set, and each setter replaces the listener stored before it.
 */
package com.evrovex.screensync;

import android.text.TextUtils;
import android.util.Log;

import com.evrovex.screensync.ctrl.RTSPClient;

public class StreamerLibrary {

    /**
     * When this is null, video data passed to onNativeCallBack is silently dropped; the voice
     * listener behaves the same way.
     */
    private static RTSPClient.RTSPVideoListener mVideoListener;

    private static RTSPClient.RTSPVioceListener mVoiceListener;

    private static RTSPClient.RTSPInfoListener mInfoListener;

    static {
        // Runs on first use of the class, so the library is loaded before any native call or
        // construction; if it is missing, UnsatisfiedLinkError makes class initialization fail.
        System.loadLibrary("streamer");
    }

    public StreamerLibrary() {
    }

    /**
     * Hands the array and size over as received, without copying, so the listener sees the same
     * buffer.
     */
    public void onNativeCallBack(byte[] data, int size) {
        if (mVideoListener != null) {
            mVideoListener.videoCallBack(data, size);
        }
    }

    public void onNativeVoiceCallBack(byte[] data, int size) {
        if (mVoiceListener != null) {
            mVoiceListener.voiceCallBack(data, size);
        }
    }

    /**
     * Null or empty text is ignored; anything else is logged at debug level under the tag
     * "StreamerLibrary".
     */
    public void onNativeInfo(String info) {
        if (TextUtils.isEmpty(info)) {
            return;
        }
        Log.d("StreamerLibrary", info);
    }


    /**
     * Static, so this affects every instance; passing null stops forwarding.
     */
    public static void setRTSPVideoListener(RTSPClient.RTSPVideoListener listener) {
        StreamerLibrary.mVideoListener = listener;
    }

    public static void setRTSPVoiceListener(RTSPClient.RTSPVioceListener listener) {
        StreamerLibrary.mVoiceListener = listener;
    }

    public static void setRTSPInfoListener(RTSPClient.RTSPInfoListener listener) {
        StreamerLibrary.mInfoListener = listener;
    }

    public native static boolean startLive(String ip, int port);

    public native static void pushVideo(byte[] byte_frame, int data_size);

    public native static void pushAudio(byte[] data);

    public native static int stopLive();

    public native static boolean NotifyClient();

    public native static int NV21ToI420(int src_l, byte[] src, byte[] dst, int nSrcSize, int dstFormat);

    public native static void encodeJPEG(String out, int w, int h);

    public native static void encodeStop();

    public native static int JPEGencode(byte[] i420_byte, int save_result);

    public native static int NV12Rotate(int cameraId, byte[] src, byte[] dst, int width, int height);

    public native static int h264EncoderInit(int w, int h, int fps);

    public native static int RgbaToI420(int rgbaSize, byte[] rgbaByteArray, byte[] i420ByteArray, int width, int height);

    public native static void h264EncoderInitBack();

    public native static byte[] h264EncodeFrame(byte[] in);

    public native static int playStart(String url);

    public native static void playStop();

    public native static int h264DecoderInit(int w, int h, int fps, int play_mode_0_sreen_1_speaker);

    public native static byte[] h264DecodePacket(byte[] data, int frame_size);

    public native static void h264DecodeStop();

    public native static int aacEncoderInit(int channelCount, int sampleRate, int bitRate, String encoderName);

    public native static void aacEncodeStop();

    public native static byte[] aacEncodeFrame(byte[] pcmArray, int pcmSize);

    public native static boolean castInit(int width, int height, boolean isTcp);

    public native static void castPushFrame(byte[] frame, long second, long microSecond);

    public native static void castPushAudioFrame(byte[] frame, long second, long microSecond);

    public native static boolean castIsRunning();

    public native static void castStart();

    public native static void castStop();

    public native static boolean rtspClientIsConnecting();

    public native static void setTranscodeStatus(boolean open);

    public native static boolean transcodeStatus();

    public native static String transcodeInt(String transcodePath);

    public native static void updateCameraId(int camera_id);

    public native static String filePusherInit(String filePath, String audioName, String indexPath);

    public native static boolean filePusherStart();

    public native static boolean filePusherStop();

    public native static void setScreenFlag(boolean land);
}
