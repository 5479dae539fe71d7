package com.evrovex.screensync.demo.PhysicalShow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evrovex.screensync.StreamerLibrary;
import com.evrovex.screensync.demo.Constants.Constants;

import java.io.ByteArrayOutputStream;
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
    private final LinkedTransferQueue<byte[]> byteQueue = new LinkedTransferQueue<>();
    private Camera camera;
    private int cameraId;
    private SurfaceHolder holder;
    private boolean surfaceReady;
    private volatile boolean transferFlag;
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
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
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
        onDestory();
        open(cameraId);
    }

    public void encoderStart(int w, int h) {
        StreamerLibrary.h264EncoderInit(w, h, Constants.DFRAME_RATE);
    }

    public void onDestory() {
        if (camera != null) {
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
        String path = jpegPath;
        if (path != null) {
            jpegPath = null;
            saveJpeg(data, path);
        }
    }

    private void saveJpeg(byte[] nv21, String path) {
        int w = Constants.CAMERA_PREVIEW_WIDTH, h = Constants.CAMERA_PREVIEW_HEIGHT;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(new Rect(0, 0, w, h), 90, jpeg);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        Matrix matrix = new Matrix();
        matrix.postRotate(cameraId == 0 ? 90 : 270);
        Bitmap portrait = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        try (FileOutputStream out = new FileOutputStream(path)) {
            portrait.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "save jpeg error", e);
        }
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
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
