/*
 * Thin wrapper over StreamerLibrary live streaming: init starts a live stream to ip:port and
 * returns its success, frames are pushed with their length, and exit stops the stream. run is
 * empty, so start() has no effect.
 */
package com.evrovex.screensync.cast;

import android.util.Log;

import com.evrovex.screensync.StreamerLibrary;

public class StreamServerThread extends Thread{

	public StreamServerThread() {
		setName("Stream-Thread");
	}

	public void exit(){
		StreamerLibrary.stopLive();
	}

	public boolean init(String ip, int port, boolean isTcp) {
		Log.e(" 初始化投屏配置 ", ip + " 端口 " + port);
		return StreamerLibrary.startLive(ip, port);
	}

	@Override
	public void run() {

	}

	/**
	 * The timestamps are ignored; only the bytes and their length reach the library.
	 */
	public void onFrameReady(byte[] data, long second, long microSecond) {
		StreamerLibrary.pushVideo(data, data.length);
	}

	public void onAudioFrameReady(byte[] bytes, long second, long microSecond) {
		StreamerLibrary.pushAudio(bytes);
	}
}
