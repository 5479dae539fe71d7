/*
 * Encodes camera preview frames to H.264 on this thread. Frames arrive as NV21 byte arrays in a
 * LinkedTransferQueue; each is converted to NV12, rotated by StreamerLibrary.NV12Rotate into a
 * shared buffer and queued to a started MediaCodec, after which at most one output buffer is
 * taken. An output whose fifth byte is 0x67 is cached, and a copy of it is prefixed to each later
 * output whose fifth byte is 0x65 before the listener gets it; other outputs go straight to the
 * listener with their timestamp split into seconds and microseconds. When exit() ends the loop,
 * run() stops and releases the codec.
 */
package com.evrovex.screensync.cast;

import android.media.MediaCodec;
import android.os.Environment;
import android.util.Log;

import com.evrovex.screensync.StreamerLibrary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedTransferQueue;

public class CameraHWEncodeThread extends Thread {

    private static final String TAG = "CameraHWEncodeThread";
    /**
     * Each output poll waits at most 40,000 µs, that is 40 ms.
     */
    private int TIMEOUT_USEC = 40*1000;
    private static String path = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Afterencoded.h264";  //保存路径
    private volatile boolean  isExit = false;
    private LinkedTransferQueue<byte[]>  cameraPreviewBufferQueue;
    private CameraH264HWEncoderListener mListener;
    private MediaCodec videoEncoder;
    /**
     * Holds the last output whose fifth byte was 0x67; it stays null until such an output arrives.
     */
    private byte[] headbyte;

    private BufferedOutputStream outputStream;
    FileOutputStream outStream;
    private int width;
    private int height;

    /**
     * Counts frames queued to the encoder; timerTask resets it to 0 every second.
     */
    private int frames = 0;
    private Timer timer = new Timer();
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            frames = 0;
        }
    };
    private int cameraID;
    /**
     * Shared rotation target; each NV12Rotate call overwrites it, and its bytes are copied into a
     * codec input buffer before the next frame is rotated.
     */
    private byte[] nv12Rotated;

    public CameraHWEncodeThread(LinkedTransferQueue<byte[]> queue, MediaCodec videoEncoder, File file, int width, int height) {
        this.cameraPreviewBufferQueue = queue;
        this.videoEncoder = videoEncoder;
        this.width = width;
        this.height = height;
            // An NV12 frame is width*height luma bytes plus half that in interleaved chroma, so
            // 640x480 needs 460,800 bytes.
            nv12Rotated = new byte[this.width*this.height*3/2];
            // cameraID is passed to the native rotation for every frame and can be changed through
            // setCameraID.
            cameraID = 0;
    }

    /**
     * Deletes any file at path and opens a buffered stream; if opening fails, outputStream stays
     * null and exit() skips it.
     */
    private void createfile(){
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    public void setCameraID(int cameraID){
        this.cameraID = cameraID;
    }

    public void setCameraH264HWEncoderListener(CameraH264HWEncoderListener listener){
        mListener = listener;
    }

    /**
     * Cancels the fps timer and ends the loop; run() then stops and releases the codec on its own
     * thread.
     */
    public void exit(){
        // The volatile flag is read once per loop pass, so a pass that is already encoding or
        // sleeping finishes first.
        isExit = true;

        if(timer !=null){
            timer.cancel();
        }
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
     * Frames are spaced 1,000,000 / 20 = 50,000 µs apart, so frameIndex 3 gives 150,132.
     */
    private  long computePresentationTime(long frameIndex){
        return 132 + frameIndex * 1000000 / 20;
    }

    private byte[] NV12Rotate(int cameraID,byte[] src,int width,int height){
        // The native call writes into nv12Rotated, and the same array is returned for every frame.
        StreamerLibrary.NV12Rotate(cameraID,src,nv12Rotated,width,height);
        return nv12Rotated;
    }

    /**
     * NV21 and NV12 share the luma plane and differ only in the order of each chroma byte pair, so
     * the pairs after frameSize are swapped; with frameSize 4, nv12[4] takes nv21[5] and nv12[5]
     * takes nv21[4]. Null arrays leave nv12 untouched.
     */
    private void NV21ToNV12(byte[] nv21, byte[] nv12, int width,int height) {
        if (nv21 == null || nv12 == null) {
            return;
        }

        // Only the product width * height is used, so the order of the two arguments does not
        // matter here.
        int frameSize = width * height;

        System.arraycopy(nv21, 0, nv12,0,frameSize);

        for (int i = 0; i < frameSize; i++) {
            nv12[i] = nv21[i];
        }

        // Each pass handles one chroma pair, so j steps by 2 through the frameSize / 2 chroma
        // bytes.
        for (int j = 0; j < frameSize / 2; j += 2) {
            nv12[frameSize + j + 1] = nv21[j + frameSize];
        }

        for (int j = 0; j < frameSize / 2; j+=2) {
            nv12[frameSize + j] = nv21[j + frameSize + 1];
        }
    }

    @Override
    public void run() {
        // Conversion target reused for every frame, the same size as nv12Rotated.
        byte[] nv12Buffer = new byte[this.width*this.height*3/2];
        // The counter reset first runs after one second and repeats every second until exit()
        // cancels the timer.
        timer.schedule(timerTask,1000,1000);
        if(isExit){
            return;
        }
        long frameIndex = 0;
        while(!isExit) {
                byte[] nv12Bytes = null;
                if (cameraPreviewBufferQueue != null) {
                    // poll() does not block; with an empty queue nv12Bytes stays null and the pass
                    // ends in the 20 ms sleep below.
                    if (cameraPreviewBufferQueue.size() > 0) {
                        byte[] nv21Bytes = cameraPreviewBufferQueue.poll();
                        if (nv21Bytes != null && nv21Bytes.length > 0) {
                            // Height is passed before width to both calls.
                            NV21ToNV12(nv21Bytes,nv12Buffer, height, width);
                            nv12Bytes = NV12Rotate(cameraID, nv12Buffer, height, width);
                        }
                    }
                    if (nv12Bytes != null && nv12Bytes.length > 0) {
                        if(videoEncoder != null){
                           frames++;
                            try {
                                // A timeout of -1 waits until the codec frees an input buffer.
                                int inputIndex = videoEncoder.dequeueInputBuffer(-1);
                                if (inputIndex >= 0) {
                                    computePresentationTime(frameIndex);
                                    ByteBuffer inputBuffer = videoEncoder.getInputBuffer(inputIndex);
                                    inputBuffer.clear();
                                    inputBuffer.put(nv12Bytes);
                                    // The timestamp is wall-clock milliseconds times 1000, in
                                    // microseconds as MediaCodec expects.
                                    videoEncoder.queueInputBuffer(inputIndex,
                                            0,
                                            nv12Bytes.length,
                                            System.currentTimeMillis()*1000,
                                            0);

                                    frameIndex  += 1;

                                    // 取出编码后的数据
                                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                    // Only one output buffer is taken per input frame; others
                                    // remain for later passes.
                                    int outputBufferIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                                    if(outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER){
                                        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                            // should happen before receiving
                                            // buffers, and should only happen
                                            // once
                                            Log.i(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                                        } else {
                                            ByteBuffer outputBuffer = videoEncoder.getOutputBuffer(outputBufferIndex);
                                            outputBuffer.position(bufferInfo.offset);
                                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                                            byte[] outData = new byte[bufferInfo.size];
                                            outputBuffer.get(outData, 0, bufferInfo.size);
                                            // Outputs of 4 bytes or fewer are released without
                                            // reaching the listener.
                                            if(outData.length > 4 ){
                                                // Byte 4 is the first byte after a four-byte start
                                                // code; the whole buffer is kept as headbyte.
                                                if( outData[4] == 0x67) {//判断是否是sps 0x67 sps 0x68 pps 0x65 I
                                                    headbyte = new byte[outData.length];
                                                    System.arraycopy(outData,0,headbyte,0,outData.length);
                                                }else if( outData[4] == 0x65){
                                                    // The cached header is sent only when it is longer
                                                    // than 4 bytes, and reading its length requires that
                                                    // a 0x67 output has already been seen.
                                                    if(headbyte.length > 4){
                                                        // The listener receives headbyte followed by the
                                                        // frame in one array, e.g. a 30-byte header and a
                                                        // 5,000-byte frame give 5,030 bytes.
                                                        byte[] iFrame = new byte[headbyte.length+outData.length];
                                                        System.arraycopy(headbyte,0,iFrame,0,headbyte.length);
                                                        System.arraycopy(outData,0,iFrame,headbyte.length,outData.length);
                                                        mListener.onHWEncodeFrame(iFrame,bufferInfo.presentationTimeUs / 1000000,bufferInfo.presentationTimeUs % 1000000);
                                                    }

                                                }else {
                                                    mListener.onHWEncodeFrame(outData,bufferInfo.presentationTimeUs / 1000000,bufferInfo.presentationTimeUs % 1000000);
                                                }
                                            }
                                            videoEncoder.releaseOutputBuffer(outputBufferIndex, false);

                                        }
                                    }
                                }

                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            // 编码后立即处理下一帧，不等待
                            continue;
                        }
                    }
                    // Reached when no frame was taken or the codec is null; the pass then sleeps
                    // 20 ms.
                    if(videoEncoder == null){
                        Log.e(TAG," videoEncoder == null");
                    }
                    try {
                        sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        Log.e(TAG, "cameraPreviewBufferQueue == null");
                        sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        // Stopping and releasing here keeps codec teardown on the thread that feeds it.
        if(videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder.release();
        }
    }

    public interface CameraH264HWEncoderListener{
       public void onHWEncodeFrame(byte[] h264Bytes,long second,long microSecond);
    }
}
