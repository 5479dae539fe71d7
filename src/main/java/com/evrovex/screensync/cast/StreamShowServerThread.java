/*
 * Wrapper over StreamerLibrary's cast calls. init sets the size and transport, and start() runs
 * castStart on this thread. Frames and audio are pushed with their timestamps, and exit calls
 * castStop.
 */
package com.evrovex.screensync.cast;

import com.evrovex.screensync.StreamerLibrary;

public class StreamShowServerThread extends Thread{

	public StreamShowServerThread() {
		setName("Streamshow-Thread");
	}
	
	@Override
	public void run(){
		StreamerLibrary.castStart();
	}
	
	public void exit(){
		StreamerLibrary.castStop();
	}
	
	public boolean init(int w, int h, boolean isTcp) {
		return StreamerLibrary.castInit(w, h, isTcp);
	}
	
	public void onFrameReady(byte[] data, long second, long microSecond) {
		StreamerLibrary.castPushFrame(data, second, microSecond);
	}

	public void onAudioFrameReady(byte[] bytes, long second, long microSecond) {
		StreamerLibrary.castPushAudioFrame(bytes, second, microSecond);
	}
}
