/*
 * Loads the image into an ImageView and lets one drag draw a selection frame, kept in view
 * coordinates in cropRect. On confirm, saveCrop maps that rectangle through the inverse of the
 * image matrix into bitmap pixels and clips it to the bitmap. It then crops the bitmap and writes
 * a JPEG, named by the current time, into the original's folder. Cancel, a bitmap that failed to
 * decode, or a write error finishes without setting a result.
 */
package com.evrovex.screensync.demo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrovex.screensync.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image given in the extra "camera_path": a drag over the image selects the area, confirm
 * saves it as a new JPEG beside the original and returns its path in "camera_path" with RESULT_OK.
 * Confirm without a selection saves the whole image.
 */
public class ImageCropActivity extends Activity implements View.OnTouchListener {
    private static final String TAG = "ImageCropActivity";
    private ImageView ivCrop;
    private View cropFrame;
    /**
     * Null when decodeFile fails; saveCrop then only finishes.
     */
    private Bitmap bitmap;
    private String path;
    private float startX, startY;
    /**
     * Selection in ImageView coordinates; empty until the first touch.
     */
    private final RectF cropRect = new RectF();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        ivCrop = (ImageView) findViewById(R.id.iv_crop);
        cropFrame = findViewById(R.id.view_crop_frame);
        path = getIntent().getStringExtra("camera_path");
        bitmap = BitmapFactory.decodeFile(path);
        ivCrop.setImageBitmap(bitmap);
        ivCrop.setOnTouchListener(this);
        findViewById(R.id.tv_crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_crop_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCrop();
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The anchor is set only on ACTION_DOWN; every later event, including up, stretches the
        // rectangle from the anchor to the finger.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
        }
        // min and max order the corners, so dragging up or left still gives a positive width and
        // height.
        cropRect.set(Math.min(startX, event.getX()), Math.min(startY, event.getY()),
                Math.max(startX, event.getX()), Math.max(startY, event.getY()));
        // The frame's parent must be a FrameLayout for this cast; margins and size place the frame
        // exactly over cropRect.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cropFrame.getLayoutParams();
        lp.leftMargin = (int) cropRect.left;
        lp.topMargin = (int) cropRect.top;
        lp.width = (int) cropRect.width();
        lp.height = (int) cropRect.height();
        cropFrame.setLayoutParams(lp);
        return true;
    }

    private void saveCrop() {
        if (bitmap == null) {
            finish();
            return;
        }
        // The selection is in view coordinates; the inverse of the image matrix maps it onto the bitmap.
        RectF mapped = new RectF(cropRect);
        Matrix inverse = new Matrix();
        ivCrop.getImageMatrix().invert(inverse);
        // Example: an image shown at scale 0.5 with a 100 px left offset maps view x 300 to bitmap
        // x (300 - 100) / 0.5 = 400.
        inverse.mapRect(mapped);
        Rect area = new Rect();
        mapped.round(area);
        // intersect clips the area to the bitmap and returns false when they do not overlap.
        // Either that or an empty selection, as after a plain tap or no touch, falls back to the
        // whole image.
        if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || area.isEmpty()) {
            area.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
        // The millisecond timestamp in the name keeps the original file from being overwritten.
        File out = new File(new File(path).getParentFile(), System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            Log.e(TAG, "save crop error", e);
            finish();
            return;
        }
        // Uses the same extra key as the input, now holding the new file's absolute path.
        setResult(RESULT_OK, new Intent().putExtra("camera_path", out.getAbsolutePath()));
        finish();
    }
}
