/*
 * Encodes the screen to H.264. prepare configures a surface-input encoder and reports onPrepared.
 * startRecording points a virtual display of the projection at that surface, starts the codec and
 * then a VideoEncodeThread that passes each encoded buffer to mEncoderListener. stopRecording
 * tells the thread to exit, frees the display and the surface, and reports onStopped. The calls
 * must come in that order, because startRecording uses the surface and codec that prepare builds.
 */
package com.evrovex.screensync.cast.enc;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.evrovex.screensync.cast.VideoEncodeThread;

import java.io.IOException;

/**
 * A surface H.264 encoder fed by a virtual display of the projection; VideoEncodeThread drains it.
 */
public class MediaScreenEncoder extends MediaEncoder {

    private final MediaProjection projection;
    private final int width, height, densityDpi, bitRate, fps;
    private MediaCodec codec;
    private Surface surface;
    private VirtualDisplay display;
    private VideoEncodeThread drainThread;

    public MediaScreenEncoder(MediaEncoderListener listener, MediaProjection projection, int width, int height,
                              int densityDpi, int bitRate, int fps) {
        super(listener);
        this.projection = projection;
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.bitRate = bitRate;
        this.fps = fps;
    }

    @Override
    public void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // Surface color format is required for createInputSurface; the frames come from the
        // virtual display rather than from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Asks for a key frame every 2 seconds, so a receiver joining mid-stream waits at most
        // about that long for one.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        codec = MediaCodec.createEncoderByType("video/avc");
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be created after configure and before start.
        surface = codec.createInputSurface();
        // Called synchronously, at the end of prepare, on the caller's thread.
        mListener.onPrepared(this);
    }

    @Override
    public void startRecording() {
        // The display renders the projected screen at width x height and densityDpi straight into
        // the encoder's input surface.
        display = projection.createVirtualDisplay("MediaScreenEncoder", width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, surface, null, null);
        // 1000000 / fps is the frame period in microseconds, for example 40000 at 25 fps; fps must
        // be positive, or this division throws.
        drainThread = new VideoEncodeThread(codec, 1000000 / fps);
        // The lambda reads mEncoderListener on every frame, so the listener is looked up at
        // delivery time, not captured here.
        drainThread.setEncoderListener(frame -> mEncoderListener.onEncodeAFrame(frame));
        codec.start();
        // The drain thread starts only after the codec is running.
        drainThread.start();
    }

    /**
     * The drain thread stops and releases the codec itself.
     */
    @Override
    public void stopRecording() {
        // The thread is told to exit before the display and surface are released.
        drainThread.exit();
        display.release();
        surface.release();
        mListener.onStopped(this);
    }
}
