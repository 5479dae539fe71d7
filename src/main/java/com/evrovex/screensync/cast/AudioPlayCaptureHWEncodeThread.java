/*
 * Captures PCM audio from an AudioRecord and encodes it on this thread with a MediaCodec that the
 * caller must have configured and started. Each read is queued as one input buffer; then each
 * ready output buffer is copied out, prefixed with a 7-byte ADTS header and sent to the listener
 * with its timestamp as seconds and microseconds. The loop runs only while both the recorder and
 * the codec are non-null, otherwise it waits 10 ms and checks again. After exit() ends the loop,
 * run() stops and releases the codec.
 */
package com.evrovex.screensync.cast;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioPlayCaptureHWEncodeThread extends Thread {
    private static final String TAG = "AudioAACHW";

    private static String path = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/HWADTS.aac";  //保存路径
    private AudioRecord audioRecord ;
    private MediaCodec audioEncoder;
    private int bufferSize;
    private volatile boolean isExit = false;
    private AudioAACHWEncoderListener mListener;
    private byte[] audioSample ;

    private BufferedOutputStream outputStream;
    FileOutputStream outStream;

    public AudioPlayCaptureHWEncodeThread(AudioRecord audioRecord, MediaCodec audioEncoder, int bufferSize) {
        this.audioRecord = audioRecord;
        this.audioEncoder = audioEncoder;
        this.bufferSize = bufferSize;
        audioSample =  new byte[this.bufferSize];
    }

    /**
     * Deletes any existing file at path and opens a buffered stream to it; on failure outputStream
     * stays null and exit() skips closing it.
     */
    private void createfile() {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void  setAudioAACHWEncoderListener(AudioAACHWEncoderListener listener){
        mListener = listener;
    }

    /**
     * Ends the loop; run() then stops and releases the codec on its own thread and sets it to null.
     */
    public void exit() {
        // The volatile flag is read between reads only, so a blocked read() or
        // dequeueInputBuffer(-1) completes first.
        isExit = true;
        if(outputStream != null){
            try {
                outputStream.flush();
                outputStream.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 给编码出的aac裸流添加adts头字段
     */
    private byte[] addADTSHeader(byte[] packet, int profile, int freqIdx, int chanCfg) {
        // The 13-bit ADTS length includes the 7 header bytes, so it covers packetLen up to 8191; a
        // 100-byte packet gives packetLen 107, out[4] = 107 >> 3 = 13 and out[5] = (107 & 7) << 5
        // = 96.
        int packetLen = packet.length + 7;
        byte[] out = new byte[packetLen];

        out[0] = (byte) 0xFF;
        out[1] = (byte) 0xF9;
        // The profile value is written minus one into the top two bits.
        out[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        out[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        out[4] = (byte) ((packetLen & 0x7FF) >> 3);
        out[5] = (byte) ((packetLen & 7) << 5);
        out[6] = (byte) 0xFC;
        System.arraycopy(packet, 0, out, 7, packet.length);

        return out;
    }

    @Override
    public void run() {
        if (isExit) {
            return;
        }
        while (!isExit) {
            // Both objects are checked, so a codec already set to null never receives input.
            if (audioRecord != null && audioEncoder != null) {
                int readSize = audioRecord.read(audioSample, 0, bufferSize);
                if (readSize > 0) {
                    try {
                        // Waits with no timeout until an input buffer is free.
                        int inputIndex = audioEncoder.dequeueInputBuffer(-1);
                        if (inputIndex >= 0) {
                            ByteBuffer inputBuffer = audioEncoder.getInputBuffer(inputIndex);
                            inputBuffer.clear();
                            inputBuffer.put(audioSample, 0, readSize);
                            // The timestamp is wall-clock milliseconds converted to microseconds,
                            // later split into presentationTimeUs / 1000000 and presentationTimeUs
                            // % 1000000.
                            audioEncoder.queueInputBuffer(inputIndex,
                                    0,
                                    readSize,
                                    System.currentTimeMillis() * 1000,
                                    0);

                            // 从MediaCodec取出aac
                            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                            // The zero timeout returns at once; output not ready now is taken
                            // after a later read, and a negative status ends draining.
                            int outputBufferIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, 0);
                            while (outputBufferIndex >= 0) {
                                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                    Log.i(TAG, "INFO_TRY_AGAIN_LATER");
                                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                    Log.i(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                                } else {
                                    ByteBuffer outputBuffer = audioEncoder.getOutputBuffer(outputBufferIndex);
                                    // Only bufferInfo.size bytes from bufferInfo.offset are valid
                                    // output.
                                    outputBuffer.position(bufferInfo.offset);
                                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                                    byte[] outData = new byte[bufferInfo.size];
                                    outputBuffer.get(outData, 0, bufferInfo.size);

                                    outData = addADTSHeader(outData,2,3,1);
                                    mListener.onAACHWEncodeAFrame(outData,bufferInfo.presentationTimeUs/1000000L,bufferInfo.presentationTimeUs%1000000L);

                                    // The output buffer goes back to the codec once its bytes have
                                    // been copied.
                                    audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                                }
                                outputBufferIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, 0);
                            }
                        }

                    } catch (Exception e) {
                        // A codec exception is printed and the loop continues with the next read.
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, " read failed; readSize: " + readSize);
                }
            } else {
                try {
                    Log.e(TAG, "audioRecord == null");
                    sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Teardown happens on this thread after the loop, and the field is cleared afterwards.
        if (audioEncoder != null) {
            Log.e(TAG, "will stop and release audioEncoder");
            audioEncoder.stop();
            audioEncoder.release();
            audioEncoder = null;
        }
    }

    public interface AudioAACHWEncoderListener {
        public void onAACHWEncodeAFrame(byte[] aacBytes, long second, long microSecond);
    }
}
