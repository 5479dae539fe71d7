/*
 * Drains an already started surface-input encoder into an MP4 file named after the current time,
 * in a ScreenCapture folder under external storage. Output is written until exit() is called. End
 * of stream is then signalled and output is drained until the end-of-stream buffer appears.
 * Afterwards the thread stops and releases both the codec and the muxer, so it owns them once
 * started.
 */
package com.evrovex.screensync.cast;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenSaveFileThread extends Thread {
	private static final String TAG = "SaveFileThread";
	private static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
	
	/**
	 * Volatile, because exit() is called on another thread while the loops poll it.
	 */
	private volatile boolean isExit = false;
	private MediaCodec mediaCodec;
	private int timeoutUs;
	private MediaMuxer mMediaMuxer;
	private int mVideoTrackIndex;
	/**
	 * The muxer is stopped at the end only if it was started, since a muxer that never got a track
	 * cannot be stopped.
	 */
	private boolean mMuxerStarted;
	private String fileName;
	
	public ScreenSaveFileThread(MediaCodec mediaCodec, int timeout) {
		this.mediaCodec = mediaCodec;
		timeoutUs = timeout;
	}
	
	public void exit() {
		isExit = true;
	}

	@Override
	public void run() {
		File file = new File(SDCARD_PATH + "/ScreenCapture/");
		if(!file.exists()) {
			file.mkdirs();
        } 
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
        fileName = simpleDateFormat.format(new Date());
        try {
        	// If this throws, mMediaMuxer stays null. The first format change then throws inside
        	// encodeAndSave, the Throwable catch absorbs it, and cleanup still runs.
        	mMediaMuxer = new MediaMuxer(file.toString() + "/" + fileName + ".mp4", MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			e.printStackTrace();
		}
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // A new BufferInfo has flags 0, so this block always runs.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
        	try {
				while(!isExit) {
					// With isEOS false the inner loop returns only once exit() is called or an
					// end-of-stream buffer arrives, so this line does nearly all the writing.
					encodeAndSave(bufferInfo, false); // media muxer recording, not EOS, continuous recording
					Thread.sleep(200); 
				}
				encodeAndSave(bufferInfo, true); // media muxer recording, EOS on stop recording
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				// any other failure still falls through to the cleanup below
			}
	        mediaCodec.stop();
            mediaCodec.release();
            if (mMediaMuxer != null) {
                if (mMuxerStarted) {
                    mMediaMuxer.stop();
                }
                mMediaMuxer.release();
            }
        }
	}
	
	/**
	 * Polls encoder output until exit is requested or, after EOS was sent, until end of stream is seen.
	 */
	private void encodeAndSave(MediaCodec.BufferInfo bufferInfo, boolean isEOS) {
		if (isEOS) {
		    Log.d(TAG, "Sending EOS to encoder");
		    // signalEndOfInputStream applies only to surface input; the loop below then runs until
		    // the codec emits the end-of-stream buffer.
		    mediaCodec.signalEndOfInputStream();
		}
	    while(!isExit || isEOS) {
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output yet, poll again
            } else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            	MediaFormat newFormat = mediaCodec.getOutputFormat();
            	Log.i(TAG, "INFO OUTPUT FORMAT CHANGED newFormat: " + newFormat);
            	// The track must be added before the muxer starts, and writeSampleData needs a
            	// started muxer; the format change precedes the first data buffer.
            	mVideoTrackIndex = mMediaMuxer.addTrack(newFormat); // start the muxer once the track is added
            	mMediaMuxer.start();
            	mMuxerStarted = true;
            } else {
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex); 
                // Codec-config data is dropped by zeroing its size, because the track format
                // already carries it.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                    Log.e(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                }
                if (bufferInfo.size > 0) {
                	mMediaMuxer.writeSampleData(mVideoTrackIndex, outputBuffer, bufferInfo);
                }
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false); 
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
	                if (!isEOS) {
		            	Log.e(TAG, "Reached end of stream unexpectedly");
		            } else {
		                Log.d(TAG, "End of stream reached");
		            }
	                break;      // out of while
	            }
            }
	    }
	}
}
