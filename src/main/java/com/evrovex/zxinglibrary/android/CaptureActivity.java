/*
 * Scans a QR code from the live camera preview and hands its text back to the caller. onCreate
 * puts a SurfaceView on screen and registers for its callbacks, onResume opens the camera and
 * subscribes to preview frames, and surfaceCreated binds the camera to that surface and starts the
 * preview. Every frame goes to onPreviewFrame, which tries to decode the whole frame; the first
 * success sets the result and finishes, and onPause releases the camera.
 */
package com.evrovex.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫码：相机预览，逐帧用 zxing 解码二维码，解出后以 RESULT_OK 和 "codedContent" 返回文字
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Open only between onResume and onPause and null otherwise, which is why surfaceCreated
     * checks it before use.
     */
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The frame callback is cleared before release so no further frame is delivered for a
        // released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The preview starts only if onResume has already opened the camera.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                Log.e("CaptureActivity", "setPreviewDisplay error", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /** 预览帧为 NV21，前 width*height 字节即亮度 */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop starts at 0,0 and spans the full preview size, unmirrored, so the whole frame
        // is searched.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, new Intent().putExtra("codedContent", text));
            finish();
        } catch (ReaderException e) {
            // 这一帧里没有可读的二维码
        }
    }
}
