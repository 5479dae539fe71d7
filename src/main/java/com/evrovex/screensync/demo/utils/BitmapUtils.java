/*
 * Rotates a bitmap into a new one and saves a bitmap as a full-quality JPEG beside a given path.
 */
package com.evrovex.screensync.demo.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.FileOutputStream;

/**
 * 图片旋转与保存
 */
public class BitmapUtils {

    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 保存为原图旁的新文件（名字带角度），失败返回null
     */
    public static String saveBitmapAsFile(String path, int angle, Bitmap bitmap) {
        int dot = path.lastIndexOf('.');
        // The extension is cut only when the last dot comes after the last slash. For angle 90,
        // /a/b.png gives /a/b_90.jpg, while /a.b/c gives /a.b/c_90.jpg.
        String newPath = (dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + "_" + angle + ".jpg";
        try (FileOutputStream out = new FileOutputStream(newPath)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out) ? newPath : null;
        } catch (Exception e) {
            return null;
        }
    }
}
