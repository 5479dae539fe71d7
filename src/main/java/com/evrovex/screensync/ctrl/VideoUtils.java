/*
 * Decodes a received H.264 stream onto a TextureView, with all state kept in static fields.
 * LocalShow.addView sets the target view and the clamped video size. decodeFrame creates the
 * decoder lazily, from the view's SurfaceTexture, at the first buffer that holds an SPS, then
 * decodes and renders each buffer. Any error releases the decoder and surface, so decoding resumes
 * only at the next SPS. removeView releases everything and drops the view.
 */
package com.evrovex.screensync.ctrl;

import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import java.nio.ByteBuffer;

/**
 * Shows the received H.264 stream: a video/avc MediaCodec decodes it onto the TextureView that
 * LocalShow holds.
 */
public class VideoUtils {

    private static final String TAG = "VideoUtils";

    /**
     * Null until an SPS-bearing buffer arrives while a view with a SurfaceTexture is set, and null
     * again after release.
     */
    private static MediaCodec decoder;
    private static Surface surface;

    /**
     * Takes every received Annex-B buffer: the decoder starts at the first one that carries an SPS,
     * and each buffer from then on is decoded and drawn.
     */
    public static synchronized void decodeFrame(byte[] h264) {
        // Buffers are ignored while no view has been added.
        if (h264 == null || LocalShow.view == null) return;
        try {
            if (decoder == null) {
                // Buffers are dropped until an SPS arrives and the TextureView's SurfaceTexture
                // exists, so decoding always starts at a point the codec can begin from.
                if (!hasSps(h264) || LocalShow.view.getSurfaceTexture() == null) return;
                surface = new Surface(LocalShow.view.getSurfaceTexture());
                decoder = MediaCodec.createDecoderByType("video/avc");
                // Uses the size that addView clamped to the screen.
                decoder.configure(MediaFormat.createVideoFormat("video/avc", LocalShow.videoWidth, LocalShow.videoHeight), surface, null, 0);
                decoder.start();
            }
            // Waits up to 10 ms for an input buffer; without one, this buffer is skipped.
            int in = decoder.dequeueInputBuffer(10000);
            if (in >= 0) {
                ByteBuffer buffer = decoder.getInputBuffer(in);
                buffer.clear();
                // A buffer larger than the input buffer's capacity overflows and throws, which
                // releases the decoder; decoding then waits for the next SPS.
                buffer.put(h264);
                decoder.queueInputBuffer(in, 0, h264.length, System.nanoTime() / 1000, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int out;
            while ((out = decoder.dequeueOutputBuffer(info, 0)) >= 0 || out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // true renders each frame to the surface as soon as it is dequeued; a format
                // change keeps the loop going.
                if (out >= 0) decoder.releaseOutputBuffer(out, true);
            }
        } catch (Exception e) {
            Log.e(TAG, "decode failed", e);
            release();
        }
    }

    private static boolean hasSps(byte[] h264) {
        // Matches a 3-byte start code followed by an SPS header, and 4-byte codes are found too.
        // In 00 00 00 01 67, index 1 gives 00 00 01, and 0x67 & 0x1f = 7.
        for (int i = 0; i + 3 < h264.length; i++) {
            if (h264[i] == 0 && h264[i + 1] == 0 && h264[i + 2] == 1 && (h264[i + 3] & 0x1f) == 7) return true;
        }
        return false;
    }

    private static synchronized void release() {
        if (decoder != null) {
            try {
                // stop can throw on a codec that never started or has already failed; ignoring
                // that lets release and the reset still run.
                decoder.stop();
            } catch (IllegalStateException ignored) {
            }
            decoder.release();
            decoder = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public static class LocalShow {

        private static TextureView view;
        private static int videoWidth, videoHeight;

        /**
         * The picture is shown at videoW x videoH inside a screen of screenW x screenH.
         */
        public static void addView(TextureView textureView, int videoW, int videoH, int screenW, int screenH) {
            view = textureView;
            // Each side is clamped on its own, which does not keep the aspect ratio. 1920x1080 on
            // a 1280x720 screen gives 1280x720, but on a 1080x2340 screen it gives 1080x1080.
            videoWidth = Math.min(videoW, screenW);
            videoHeight = Math.min(videoH, screenH);
            ViewGroup.LayoutParams params = textureView.getLayoutParams();
            // A view not yet laid out has no params; the size is still stored and used by the
            // decoder and getCurrentDisplayRect.
            if (params != null) {
                params.width = videoWidth;
                params.height = videoHeight;
                textureView.setLayoutParams(params);
            }
        }

        /**
         * The picture's rect in the TextureView's coordinates; null before addView.
         */
        public static RectF getCurrentDisplayRect() {
            // The rect sits at the origin with the clamped size; any scale or translation set on
            // the view is not applied here.
            return view == null ? null : new RectF(0, 0, videoWidth, videoHeight);
        }

        public static void removeView() {
            // The decoder and surface are released before the view reference is dropped, so
            // nothing keeps rendering into the old view's texture.
            release();
            view = null;
        }
    }
}
