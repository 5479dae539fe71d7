/*
 * Callback for playback reaching its end or starting to play.
 */
package com.evrovex.screensync.demo.vlcplayer;

public abstract class OnEventListener {

    /**
     * 播放结束的时候监听
     */
    public abstract void onEnded();

    /**
     * 播放的时候监听
     */
    public abstract void onPlaying();
}
