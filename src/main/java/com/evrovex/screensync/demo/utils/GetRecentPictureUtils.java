/*
 * Queries MediaStore for the newest image in the "Camera" bucket and returns its capture time with
 * its file path.
 */
package com.evrovex.screensync.demo.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Pair;

/**
 * 系统相机目录中最新的照片
 */
public class GetRecentPictureUtils {

    /**
     * 拍摄时间和路径，没有照片返回null
     */
    public static Pair<Long, String> getLatestPhoto(Context context) {
        // Column order matters: index 0 is DATE_TAKEN and index 1 is DATA, read by getLong(0) and
        // getString(1).
        String[] projection = {MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};
        // Descending DATE_TAKEN puts the newest photo first, so only the first row is read;
        // try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[]{"Camera"},
                MediaStore.Images.Media.DATE_TAKEN + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                return new Pair<>(cursor.getLong(0), cursor.getString(1));
            }
        } catch (Exception e) {
            // Any query failure also returns null, the same result as having no photo.
            return null;
        }
        return null;
    }
}
