/*
 * Sets up a file push in init, after waiting for any given transcode to report done, then runs
 * filePusherStart on its own thread, while exit calls filePusherStop. The service calls start only
 * after init succeeds. transcodeThread and rtsp_url are static, so getRtspUrl returns the URL from
 * the latest init of any instance.
 */
package com.evrovex.screensync.cast;

import android.util.Log;

import com.evrovex.screensync.StreamerLibrary;

public class OdinLocalFilePushThread  extends Thread{
	
	private static final String TAG = "LocalFilePushThread";
	
	private static OdinLocalFilePushAudioTranscodeThread transcodeThread;

	private static String rtsp_url;
	
    public OdinLocalFilePushThread() {
    	setName("Odin-LocalFile");
	}
    
    public boolean init(String localPath, String indexPath, OdinLocalFilePushAudioTranscodeThread filePushTranscodeThread){
    	transcodeThread = filePushTranscodeThread;
    	if (transcodeThread != null) {
    		// Polls every 100 ms on the caller's thread with no timeout; a transcode that never
    		// finishes blocks until the caller's thread is interrupted, which fails the init.
    		while(!transcodeThread.transcodeStatus()) {
    	    	Log.d(TAG, " transcodeStatus: " + transcodeThread.transcodeStatus());
    	    	try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag that catching cleared, so the caller can still
					// see it.
					Thread.currentThread().interrupt();
					return false;
				}
        	}
    	} else {
    		Log.e(TAG, " transcodeThread == null ");
    	}
    	rtsp_url = StreamerLibrary.filePusherInit(localPath, "ODIN", indexPath);

    	// Success means a URL longer than 10 characters; null, empty or shorter results fail init.
    	if (rtsp_url != null && !rtsp_url.isEmpty() && rtsp_url.length() > 10)
    		return true;
    	else
    		return false;
    }
    
    public String getRtspUrl() {
    	return rtsp_url;
    }
    
    @Override
    public void run() {
    	StreamerLibrary.filePusherStart();
    }

    public void exit() {
    	StreamerLibrary.filePusherStop();
    }
}
