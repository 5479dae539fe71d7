/*
 * Drains encoder output on its own thread, copying each buffer into a new byte array for the
 * listener. A timer logs any second in which under 1024 bytes went out, then resets the count.
 * After exit(), the loop stops and releases the codec and cancels the timer, so the thread owns
 * the codec once started.
 */
package com.evrovex.screensync.cast;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class VideoEncodeThread extends Thread {
	private volatile boolean isExit = false;
	private MediaCodec mediaCodec;
	private long bytesThisSecond = 0;
	private EncoderListener mListener;
	private int timeoutUs;
	private Timer timer = new Timer();
	private TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			if(bytesThisSecond < 1024) {
				Log.e("VideoEncodeThread", "send: " + bytesThisSecond + " B/s ---------");
			}
			bytesThisSecond = 0;
		}
	};

	public VideoEncodeThread(MediaCodec mediaCodec, int timeout) {
		mListener = null;
		this.mediaCodec = mediaCodec;
		timeoutUs = timeout;
	}

	public interface EncoderListener {
		void onEncodeAFrame(byte[] frame);
	}

	/**
	 * Must be called before start(); run calls the listener with no null check.
	 */
	public void setEncoderListener(EncoderListener listener){
		this.mListener = listener;
	}

	public void exit(){
		isExit = true;
	}

	@Override
	public void run() {
		timer.schedule(timerTask, 1000, 1000);
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		// The loop also ends on an end-of-stream buffer, but only the exit branch releases the
		// codec and cancels the timer.
		while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0){
			if(!isExit){
				try {
					int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, timeoutUs);

					if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						// There needs to be a timeout in order to check the isExit
						continue;
					} else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						// nothing to send for a format change
					} else {

						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
							Log.i("VideoEncodeThread", "BUFFER_FLAG_KEY_FRAME");
						}

						ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
						((Buffer) outputBuffer).position(bufferInfo.offset);
						((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
						byte[] array = new byte[bufferInfo.size];
						outputBuffer.get(array, 0, bufferInfo.size);
						bytesThisSecond += bufferInfo.size;

						// Config buffers are not filtered here and go out like frames. The array
						// is a fresh copy, so the listener may keep it after the buffer is
						// released.
						mListener.onEncodeAFrame(array);

						mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				mediaCodec.stop();
				mediaCodec.release();
				timer.cancel();
				break;
			}
		}
	}
}
