/*
 * Captures PCM audio from an AudioRecord and encodes it with a MediaCodec on this thread. Each
 * read is queued as one input buffer; then each output buffer that is already available is
 * drained, prefixed with a 7-byte ADTS header and passed to the listener with its timestamp split
 * into seconds and microseconds. The codec must already be configured and started by the caller.
 * Once exit() ends the loop, run() stops and releases the codec. The listener must be set before
 * start(), since it is called without a null check.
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

public class AudioCaptureAndHWEncodeThread extends Thread {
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

    public AudioCaptureAndHWEncodeThread(AudioRecord audioRecord, MediaCodec audioEncoder, int bufferSize) {
        this.audioRecord = audioRecord;
        this.audioEncoder = audioEncoder;
        this.bufferSize = bufferSize;
        audioSample =  new byte[this.bufferSize];
    }

    /**
     * Deletes any file already at path and opens a buffered stream to it; if opening fails, the
     * error is printed and outputStream stays null, which exit() checks before flushing and
     * closing.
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
        // The loop reads this volatile flag only between reads, so a thread blocked in read() or
        // in dequeueInputBuffer(-1) first finishes that call before it stops.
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
        // The ADTS frame length counts the 7 header bytes as well as the payload and is split over
        // 13 bits in out[3], out[4] and out[5], so it holds packetLen up to 8191; for a 200-byte
        // packet, packetLen is 207, out[3] gets 207 >> 11 = 0, out[4] = 207 >> 3 = 25 and out[5] =
        // (207 & 7) << 5 = 224.
        int packetLen = packet.length + 7;
        byte[] out = new byte[packetLen];

        out[0] = (byte) 0xFF;
        out[1] = (byte) 0xF9;
        // profile is stored minus one in the top two bits, so the 2 passed by run() is written as
        // 1.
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
            if (audioRecord != null) {
                int readSize = audioRecord.read(audioSample, 0, bufferSize);
                if (readSize > 0) {
                    try {
                        // A timeout of -1 waits until the codec frees an input buffer.
                        int inputIndex = audioEncoder.dequeueInputBuffer(-1);
                        if (inputIndex >= 0) {
                            ByteBuffer inputBuffer = audioEncoder.getInputBuffer(inputIndex);
                            inputBuffer.clear();
                            // Only the readSize bytes of this read are written and queued.
                            inputBuffer.put(audioSample, 0, readSize);
                            // Wall-clock milliseconds times 1000 give microseconds; the listener
                            // later gets presentationTimeUs / 1000000 and the remainder, so
                            // 5,250,000 becomes second 5 and microSecond 250000.
                            audioEncoder.queueInputBuffer(inputIndex,
                                    0,
                                    readSize,
                                    System.currentTimeMillis() * 1000,
                                    0);

                            // 从MediaCodec取出aac
                            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                            // A zero timeout polls without waiting, so output that is not ready
                            // yet is collected after a later read; the loop takes each ready
                            // buffer and stops at the first negative status.
                            int outputBufferIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, 0);
                            while (outputBufferIndex >= 0) {
                                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                    Log.i(TAG, "INFO_TRY_AGAIN_LATER");
                                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                    Log.i(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                                } else {
                                    ByteBuffer outputBuffer = audioEncoder.getOutputBuffer(outputBufferIndex);
                                    // position and limit narrow the buffer to the bufferInfo.size
                                    // valid bytes starting at bufferInfo.offset.
                                    outputBuffer.position(bufferInfo.offset);
                                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                                    byte[] outData = new byte[bufferInfo.size];
                                    outputBuffer.get(outData, 0, bufferInfo.size);

                                    outData = addADTSHeader(outData,2,3,1);
                                    mListener.onAACHWEncodeAFrame(outData,bufferInfo.presentationTimeUs/1000000L,bufferInfo.presentationTimeUs%1000000L);

                                    // Releasing hands the buffer back so the codec can refill it.
                                    audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                                }
                                outputBufferIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, 0);
                            }
                        }

                    } catch (Exception e) {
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
        // Stopping and releasing here, after the loop, keeps codec teardown on the same thread
        // that feeds it.
        if (audioEncoder != null) {
            Log.d(TAG, "will stop and release audioEncoder");
            audioEncoder.stop();
            audioEncoder.release();
            audioEncoder = null;
        }
    }

    public interface AudioAACHWEncoderListener {
        public void onAACHWEncodeAFrame(byte[] aacBytes,long second,long microSecond);
    }
}
