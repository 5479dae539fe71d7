/*
 * Opens a legacy Camera with a fixed preview size and NV21 format, shows its preview on the given
 * SurfaceView and receives each frame in onPreviewFrame. Preview starts only when the camera is
 * open and the surface exists, and these can happen in either order, so both open and
 * surfaceCreated call startPreview. While the transfer flag is set, each frame is queued for the
 * encoder, and a pending JPEG path makes the next frame be converted and saved. changeCamera
 * releases the current camera before opening another.
 */
package com.evrovex.screensync.demo.PhysicalShow;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evrovex.screensync.StreamerLibrary;
import com.evrovex.screensync.demo.Constants.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedTransferQueue;

/**
 * The mobile booth camera: previews camera 0 (back) or 1 (front) at 1280x720 NV21 into a
 * SurfaceView, hands preview frames to the encode thread's queue while transfer is on, and saves
 * the next frame as a portrait JPEG on request.
 */
public class OdinCamera implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = "OdinCamera";
    /**
     * Receives raw preview buffers for the consumer that gets it through getByteQueue; offer on
     * this queue never blocks, so the preview callback is not held up.
     */
    private final LinkedTransferQueue<byte[]> byteQueue = new LinkedTransferQueue<>();
    private Camera camera;
    private int cameraId;
    private SurfaceHolder holder;
    private boolean surfaceReady;
    /**
     * Volatile so that a change made on another thread is seen by the next preview callback.
     */
    private volatile boolean transferFlag;
    /**
     * Set by encodeJPEG and consumed by the next frame; null means no capture is pending.
     */
    private volatile String jpegPath;

    public OdinCamera(File dir) {
    }

    public void setPreviewView(SurfaceView surfaceView, int cameraId) {
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        open(cameraId);
    }

    private void open(int id) {
        cameraId = id;
        camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(Constants.CAMERA_PREVIEW_WIDTH, Constants.CAMERA_PREVIEW_HEIGHT);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        // Rotates only the on-screen preview for portrait. The frame bytes stay landscape, which
        // is why saveJpeg rotates them itself.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        // Does nothing until both the camera and the surface are ready.
        if (camera == null || !surfaceReady) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "setPreviewDisplay error", e);
        }
    }

    public LinkedTransferQueue<byte[]> getByteQueue() {
        return byteQueue;
    }

    public void setTransferFlag(boolean flag) {
        transferFlag = flag;
    }

    public void encodeJPEG(String outPath) {
        jpegPath = outPath;
    }

    public void changeCamera(int cameraId) {
        // The old camera must be released before another can be opened.
        onDestroy();
        open(cameraId);
    }

    public void encoderStart(int w, int h) {
        StreamerLibrary.h264EncoderInit(w, h, Constants.DFRAME_RATE);
    }

    public void onDestroy() {
        if (camera != null) {
            // Clearing the callback first stops frames from arriving for a camera that is about to
            // be released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (transferFlag) {
            byteQueue.offer(data);
        }
        // The path is read once into a local and cleared before saving, so each request is served
        // by a single frame.
        String path = jpegPath;
        if (path != null) {
            jpegPath = null;
            saveJpeg(data, path);
        }
    }

    private void saveJpeg(byte[] nv21, String path) {
        int w = Constants.CAMERA_PREVIEW_WIDTH, h = Constants.CAMERA_PREVIEW_HEIGHT;
        // NV21 to ARGB, turned upright for the portrait screen: clockwise for the back camera,
        // counter-clockwise for the front one.
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // BT.601 limited-range conversion: luma has 16 subtracted and is scaled by 1.164.
                float lum = 1.164f * ((nv21[y * w + x] & 0xFF) - 16);
                // The interleaved chroma plane follows the w*h luma bytes, and each pair covers a
                // 2x2 block. Example with w 1280 and h 720: pixel (3, 5) uses index 921600 +
                // 2*1280 + 2 = 924162.
                int uv = w * h + (y / 2) * w + (x & ~1);
                // NV21 stores V before U in each pair.
                int v = (nv21[uv] & 0xFF) - 128, u = (nv21[uv + 1] & 0xFF) - 128;
                int r = clamp(lum + 1.596f * v), g = clamp(lum - 0.813f * v - 0.391f * u), b = clamp(lum + 2.018f * u);
                // The output is h wide and w tall. Back camera: pixel (x, y) goes to row x, column
                // h-1-y. Front camera: it goes to row w-1-x, column y.
                argb[cameraId == 0 ? x * h + (h - 1 - y) : (w - 1 - x) * h + y] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        // Width and height are swapped because the image has been rotated.
        Bitmap portrait = Bitmap.createBitmap(argb, h, w, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path)) {
            portrait.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "save jpeg error", e);
        }
    }

    private static int clamp(float value) {
        // The cast truncates toward zero, and the result is then clamped to 0..255.
        return Math.max(0, Math.min(255, (int) value));
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so that a later open waits for the next surfaceCreated instead of using a
        // destroyed surface.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
