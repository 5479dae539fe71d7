package org.videolan.libvlc;

import android.view.SurfaceView;

/** Stand-in for libVLC's video output (see LibVLC): the view a MediaPlayer draws on. */
public interface IVLCVout {
    void setVideoView(SurfaceView view);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();

    void setWindowSize(int width, int height);
}
