/*
 * Turns queued screen captures into an H.264 stream on its own thread. Each ImageReaderBuffer is
 * stripped of row padding into a fixed RGBA buffer, converted to I420 by
 * StreamerLibrary.RgbaToI420, encoded with StreamerLibrary.h264EncodeFrame and passed to the
 * listener. When the queue is empty, the last RGBA frame is re-sent at most once per 40 ms. The
 * RGBA and I420 buffers are allocated once and reused for every frame, so each result is
 * overwritten by the next. exit() stops the loop and calls StreamerLibrary.encodeStop.
 */
package com.evrovex.screensync.cast;

import android.util.Log;

import com.evrovex.screensync.StreamerLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedTransferQueue;

public class H264SoftEncodeThread extends Thread{
	
	private static final String TAG = "H264SoftEncodeThread";

	private volatile boolean isExit = false;
    private boolean pauseFlag;
	private LinkedTransferQueue<ImageReaderBuffer> imageReaderBufferQueue;
	private H264SoftEncoderListener mListener;
	
	private File h264File;
	private FileOutputStream h264fos;
	
	
	private File repeatYUVFile;
	private FileOutputStream repeatYUVfos;
	
	
    /**
     * Points at rgbaBytes itself, not a copy, so a repeat sends whatever the last row copy left
     * there.
     */
    private byte[] preRGBABytes;//队列为空时重复发送的上一帧
    private long preReturnReaderBufferTime;
    
    
    int width, height, rawStride;//VirtualDisplay截屏后获取到的raw数据的宽度，高度和行跨度

    private byte [] rgbaBytes;
    private byte [] I420;
    private int repeatYUVIndex;
    private File repeatYUVParentFile;
    private int saveIndex;
	
	public H264SoftEncodeThread(
			LinkedTransferQueue<ImageReaderBuffer> imageReaderBufferQueue, File repeatYUVParentFile)
	{
		this.imageReaderBufferQueue = imageReaderBufferQueue;			
		rgbaBytes = new byte[3686400];//1280x720 RGBA
        // 1280*720*3/2 bytes, the I420 size of the 1280x720 frame above.
        I420 = new byte[1382400];
        saveIndex = 1;
        repeatYUVIndex = 1;
        this.repeatYUVParentFile = repeatYUVParentFile;

        preRGBABytes = null;//no frame to repeat before the first capture
        preReturnReaderBufferTime = 0;
        pauseFlag = false;
	}
	public interface H264SoftEncoderListener {
		public void onSoftEncodeAFrame(byte[] data);
	}
	
	public void setH264SoftEncoderListener(H264SoftEncoderListener listener) {
		mListener = listener;
	}

    private long baseTime, curTime;
    private int baseIndex, curIndex;

	
	public void exit() {
		isExit = true;
        StreamerLibrary.encodeStop();
	}

    public void threadPause() {
        pauseFlag = true;
    }

    public void threadUnPause() {
        pauseFlag = false;
    }
	
	@Override
	public void run() {
        // Read only here, before the loop, so a set flag just delays the start by one 100 ms
        // sleep.
        if (pauseFlag) {
            try {
                sleep(100);
                Log.d(TAG, "sleep 100ms");
            } catch (InterruptedException e) {
                Log.e(TAG, "********sleep error");
                e.printStackTrace();
            }
        }
		if (isExit) {
            rgbaBytes = null;
            I420 = null;
            preRGBABytes = null;
			return;
		}
        
        baseTime = System.currentTimeMillis();
        curTime = baseTime;
        curIndex = 0;
        baseIndex = 0;
		while(!isExit) {

            curTime = System.currentTimeMillis();
            // Example: 27 frames over 1080 ms logs 27 * 1000 / 1080 = 25, using integer division.
            if (curTime - baseTime >= 1000) {
                Log.e(TAG, " frameRate: " + (curIndex - baseIndex) * 1000 / (curTime - baseTime));
                baseTime = curTime;
                baseIndex = curIndex;
            }

            byte[] rgba = getRawRGBAFromImageBufferQueue();
			if(rgba != null && rgba.length > 0) {
                curIndex += 1;
                // width and height are those of the last dequeued frame, which also describes a
                // repeated frame.
                byte[] yuv = convertRGBAToI420(16781376, rgba, width, height);
				byte[] data = StreamerLibrary.h264EncodeFrame(yuv);
                mListener.onSoftEncodeAFrame(data);
			} else {
				try {
					sleep(20);
				} catch (InterruptedException e) {
					Log.e(TAG, "********sleep error");
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * 从视频抓拍队列中获取RGBA数据
	 * @return 正确抓拍返回RGBA数据，错误返回null
	 */
	private byte[] getRawRGBAFromImageBufferQueue() {
		
		if (imageReaderBufferQueue != null) {
			ImageReaderBuffer reader =  imageReaderBufferQueue.poll();
			if (reader != null) {
				//表示获取到了一个新的raw数据
				width = reader.getWidth();
				height = reader.getHeight();
				rawStride = reader.getRawStride();
				byte[] dataTmp = reader.getBufData();
				//getRawStride得到的数值为width的4的倍数，去掉raw数据absolute rgba数据每一行的后几个元素（无用的字节）
				int srcOffset = 0, dstOffset = 0;
				for (int i = 0; i < height; i++) {
					System.arraycopy(dataTmp, srcOffset, rgbaBytes, dstOffset, width*4); 
					srcOffset += rawStride;
					dstOffset += width * 4;
				}
				
				preReturnReaderBufferTime = System.currentTimeMillis();
				preRGBABytes = rgbaBytes;
				return preRGBABytes;
			} else {
				//表示队列中无数据，这时会将前一张图片作为RGBA数据，防止视频队列中由于某些特殊情况导致视频不更新画面显示
				long currentTimeStamp = System.currentTimeMillis();
				// With no frame seen yet the time is 0, so the first empty poll only records it;
				// until a frame has arrived, null is returned and run sleeps 20 ms.
				if (0 == preReturnReaderBufferTime) {
					preReturnReaderBufferTime = currentTimeStamp;
				} else {
					if (currentTimeStamp - preReturnReaderBufferTime >= 40) {
						preReturnReaderBufferTime = currentTimeStamp;
						if (preRGBABytes != null) {
							repeatYUVIndex += 1;
							return preRGBABytes;
						}
					}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * 将RGBA数据转换为I420格式，供h264编码使用
	 * @param csc 颜色空间转换参数
	 * @param src RGBA数据
	 * @return I420数据
	 */
	private byte[] convertRGBAToI420(int csc, byte[] src, int frameWidth, int frameHeight) {		
		StreamerLibrary.RgbaToI420(csc, src, I420, frameWidth, frameHeight);
		return I420;
	}
}
