package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

/**
 * Stand-in for libVLC's MediaPlayer (see LibVLC), a renderer this JVM cannot load: it takes the
 * media, keeps the video view and reports playing and stopped events to the listener on the main
 * thread, decoding nothing.
 */
public class MediaPlayer {

    public static class Event {
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        /**
         * This stub never reports Vout, while libVLC sends it when the number of video outputs
         * changes.
         */
        public static final int Vout = 274;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile EventListener listener;
    private Media media;
    private volatile boolean playing;
    private final IVLCVout vout = new IVLCVout() {
        private SurfaceView view;
        private volatile boolean attached;

        public void setVideoView(SurfaceView view) {
            this.view = view;
        }

        public void attachViews() {
            attached = view != null;
        }

        public void detachViews() {
            attached = false;
        }

        public boolean areViewsAttached() {
            return attached;
        }

        // The size is ignored here, while libVLC uses it for the video window.
        public void setWindowSize(int width, int height) {
        }
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Only Playing is reported here, while libVLC also reports opening and buffering before it.
     */
    public void play() {
        if (media != null && !playing) {
            playing = true;
            report(Event.Playing);
        }
    }

    public void stop() {
        if (playing) {
            playing = false;
            report(Event.Stopped);
        }
    }

    public void release() {
        stop();
        listener = null;
    }

    private void report(final int type) {
        final EventListener l = listener;
        if (l == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onEvent(new Event(type));
            }
        });
    }
}
