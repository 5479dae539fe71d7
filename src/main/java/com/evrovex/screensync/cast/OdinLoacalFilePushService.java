package com.evrovex.screensync.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;

/**
 * Started with a file path and index path, it launches the local file RTSP pusher and reports
 * start and stop through local broadcasts.
 */
public class OdinLoacalFilePushService extends Service {
	
	public static final int FILE_PUSH_STARTED = 0; 
	
	public static final int FILE_PUSH_STOPPED = 1; 
	
	public static final String FILE_PUSH_STATE = "file_push_state";
	
	private static final String TAG = "LocalFilePushServer";
	
	public static final String FILE_PUSH_INTENT_ACTION = "com.intent.action.localfilepush";

	public static final String LOCAL_FILE_PATH = "localFilePath";
	
	public static final String LOCAL_FILE_INDEX_PATH = "localFileIndexPath";
	
	private OdinLocalFilePushThread filePushThread;
	
	private OdinLocalFilePushAudioTranscodeThread filePushTranscodeThread;
	
	private boolean audioTranscodeFlag;
	
	private String audioTranscodedFile;
	
	private boolean fileIsExists(String strFile) {  
        try {  
            File f = new File(strFile);  
            if (!f.exists()) {  
                return false;  
            }  
  
        } catch (Exception e) {  
        	e.printStackTrace();
            return false;  
        }  
  
        return true;  
    }  
	
	/**
	 * The result of delete is ignored; failure leaves the converted file in place.
	 */
	private void rmFile(String strFile) {
		File f = new File(strFile);  
		f.delete();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {//服务被系统重启时intent可能为空
			// The stop action removes the converted wav file only when this run transcoded it.
			if (intent.getAction() != null && intent.getAction().equals("localFileStop")) {
				if (audioTranscodeFlag && fileIsExists(audioTranscodedFile)) {
					rmFile(audioTranscodedFile);
				}
				filePushTranscodeThread = null;
				if (filePushThread != null)
					filePushThread.exit();
				// Stopping happens from inside the service itself, and the stop broadcast still
				// follows.
				stopService(new Intent(this, OdinLoacalFilePushService.class));
            	// 通知结束
				notifyStatusChange(FILE_PUSH_STOPPED);
			} else {
				// A start stops an earlier push still running before it replaces the push thread, and
				// forgets an earlier transcode, so a plain file is pushed from its own path.
				if (filePushThread != null)
					filePushThread.exit();
				audioTranscodeFlag = false;
				filePushTranscodeThread = null;
				filePushThread = new OdinLocalFilePushThread();
				// A start intent lacking extras or the file path throws here.
				String path = intent.getExtras().getString(LOCAL_FILE_PATH);
				String index = intent.getExtras().getString(LOCAL_FILE_INDEX_PATH);
				String targetPath = "";
				// APE and FLAC are first turned into a wav with the same name, which is then
				// pushed instead of the source.
				if (path.endsWith(".ape") || path.endsWith(".flac")) {
					if (path.endsWith(".ape")) {
						targetPath = path.replace(".ape", ".wav");
					} else {
						targetPath = path.replace(".flac", ".wav");
					}
					Log.d(TAG, " filePath: " + path + " targetFilePath: " + targetPath);
					filePushTranscodeThread = new OdinLocalFilePushAudioTranscodeThread(path);
					// An existing wav is reused: the status is set done so init does not wait on a
					// thread that was never started, and stop leaves that wav in place; only a wav
					// made here is removed on stop.
					if (fileIsExists(targetPath)) {//如果之前目录下已经存在相同的wav文件，就不再次转码
						Log.d(TAG, "Releated wav file alreadly exist, no need transcode");
						filePushTranscodeThread.setTranscodeStatus(true);
					} else {
						// The status is shared and stays done from an earlier transcode, so it is
						// cleared first: init then waits for this file's wav.
						filePushTranscodeThread.setTranscodeStatus(false);
						filePushTranscodeThread.start();
						audioTranscodeFlag = true;
					}
					audioTranscodedFile = targetPath;
				}
				
				if (filePushTranscodeThread != null) {
					Log.d(TAG, " filePushTranscodeThread != null ");
					// init blocks this call until transcoding reports done.
					if (filePushThread.init(targetPath, index, filePushTranscodeThread)) {
						filePushThread.start();
						sendLocalFilePushRtspServerStartedbc(filePushThread.getRtspUrl());
						notifyStatusChange(FILE_PUSH_STARTED);
					} else {
						Log.e(TAG, "Audio Transcode Create Local File Transport Error");
					}
				} else {
					Log.d(TAG, " filePushTranscodeThread == null ");
					if (filePushThread.init(path, index, null)) {
						filePushThread.start();
						sendLocalFilePushRtspServerStartedbc(filePushThread.getRtspUrl());
						notifyStatusChange(FILE_PUSH_STARTED);
					} else {
						Log.e(TAG, "Create Local File Transport Error");
					}
				}
			}
		} else {
			Log.e(TAG, "Start OdinLocalFilePushService Failed");
		}
		// START_STICKY lets the system restart the service with a null intent, handled above.
		return START_STICKY;
	}
	
	private void sendLocalFilePushRtspServerStartedbc(String rtsp_url) {
		Intent intent = new Intent("com.intent.action.local.file.push.started");
		intent.putExtra("localPushRtspUrl", rtsp_url);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void notifyStatusChange(int status) {
        Intent intent = new Intent(FILE_PUSH_INTENT_ACTION);
        intent.putExtra(FILE_PUSH_STATE, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
