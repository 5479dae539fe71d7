/*
 * Plays a URL with a libVLC MediaPlayer. The constructor measures the screen, builds the player
 * with caching and RTSP-over-TCP options, and starts playback at once. attachViews connects the
 * video output to the SurfaceView and detachViews disconnects it. release stops playback, detaches
 * and frees the player, so it must come last.
 */
package com.evrovex.screensync.demo.vlcplayer;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.WindowManager;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;

/**
 * Plays a stream with libVLC on a SurfaceView. attachViews, detachViews and release may run on a
 * background thread; updateVideoSurfaces runs on the UI thread.
 */
public class VlcModel {
    private final SurfaceView mSurface;
    private final MediaPlayer mMediaPlayer;
    /**
     * Fixed at the longer screen side; only the height can change through the setter.
     */
    private final int mLandscapeDisplayWidth;
    private int mLandscapeDisplayHeight;

    public VlcModel(String url, SurfaceView surface, MediaPlayer.EventListener listener) {
        mSurface = surface;
        Context context = surface.getContext();
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        // max and min make the result independent of orientation: a 1080×2340 portrait screen
        // gives width 2340 and height 1080.
        mLandscapeDisplayWidth = Math.max(dm.widthPixels, dm.heightPixels);
        mLandscapeDisplayHeight = Math.min(dm.widthPixels, dm.heightPixels);
        ArrayList<String> options = new ArrayList<>();
        // 300 ms of network buffering, and RTSP forced over TCP instead of UDP.
        options.add("--network-caching=300");
        options.add("--rtsp-tcp");
        LibVLC libVLC = LibVLCUtil.getLibVLC(context, options);
        mMediaPlayer = new MediaPlayer(libVLC);
        mMediaPlayer.setEventListener(listener);
        // With a null URL the player is built but has no media, so nothing plays.
        if (url != null) {
            mMediaPlayer.setMedia(new Media(libVLC, Uri.parse(url)));
            mMediaPlayer.play();
        }
    }

    public int getLandscapeDisplayHeight() {
        return mLandscapeDisplayHeight;
    }

    public void setLandscapeDisplayHeight(int height) {
        mLandscapeDisplayHeight = height;
    }

    /** Sizes the video output to the landscape screen. */
    public void updateVideoSurfaces() {
        // Reads the stored fields, so a height set through setLandscapeDisplayHeight takes effect
        // only on the next call here.
        mMediaPlayer.getVLCVout().setWindowSize(mLandscapeDisplayWidth, mLandscapeDisplayHeight);
    }

    public void attachViews() {
        // The view must be set before attachViews.
        mMediaPlayer.getVLCVout().setVideoView(mSurface);
        mMediaPlayer.getVLCVout().attachViews();
    }

    public void detachViews() {
        mMediaPlayer.getVLCVout().detachViews();
    }

    public void release() {
        // Playback stops before the output is detached and the player released.
        mMediaPlayer.stop();
        mMediaPlayer.getVLCVout().detachViews();
        mMediaPlayer.release();
    }
}
