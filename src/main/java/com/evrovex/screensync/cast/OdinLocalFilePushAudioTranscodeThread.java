/*
 * Runs StreamerLibrary.transcodeInt on the given file in its own named thread; the status methods
 * forward to static StreamerLibrary calls, so every instance reads and sets one shared status.
 */
package com.evrovex.screensync.cast;

import com.evrovex.screensync.StreamerLibrary;

public class OdinLocalFilePushAudioTranscodeThread extends Thread{

	private static final String TAG = "AudioTranscodeThread";
	
	private String inputFile;
	
	public OdinLocalFilePushAudioTranscodeThread(String inputFile) {
		setName("Odin-LocalFile-Audio-Transcode");
		this.inputFile = inputFile;
	}
	
	public boolean transcodeStatus() {
		return StreamerLibrary.transcodeStatus();
	}
	
	public void setTranscodeStatus(boolean status) {
		StreamerLibrary.setTranscodeStatus(status);
	}
	
	@Override
	public void run() {
		StreamerLibrary.transcodeInt(inputFile);
	}
}
