/*
 * Launches the system camera app to take a photo or record a video, and returns the path where the
 * capture is meant to be written. Each method builds a timestamped file path under one fixed
 * folder on external storage and creates that folder if it is missing. It then hands the target to
 * the camera app as EXTRA_OUTPUT and starts it for a result, so the caller learns of completion in
 * onActivityResult under the given request code. Both methods also write the path into the one
 * shared static field, so each call replaces the path of the previous one.
 */
package com.evrovex.filemanager.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class ImagePicker {

    public static final int REQUEST_CODE_PHOTO = 1001;
    public static final int REQUEST_CODE_VIDEO = 1002;
    /**
     * Shared by both methods and holds only the most recent target path; it starts out empty until
     * the first request.
     */
    public static String path = "";

    /**
     * 打开系统相机拍照
     *
     * @param activity ;
     * @return 图片文件的保存路径
     */
    public static String requestCamera(final Activity activity, int requestCode) {
        // The file name is the current millisecond count, so a call at value 123 targets
        // ".../photos/123.jpg".
        path = Environment.getExternalStorageDirectory().getPath() + "/com.evrovex.screensync.demo/photos/" + System.currentTimeMillis() + ".jpg";
        final String basePath = Environment.getExternalStorageDirectory().getPath() + "/com.evrovex.screensync.demo/photos/";
        File file0 = new File(basePath);
        // The camera app cannot create the file unless its parent directory already exists.
        if (!file0.exists()) {
            file0.mkdirs();
        }
        final File file = new File(path);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri uri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        // The result comes back asynchronously in the activity's onActivityResult, tagged with
        // requestCode; REQUEST_CODE_PHOTO is one value a caller can pass.
        activity.startActivityForResult(intent, requestCode);

        return path;
    }

    /**
     * 打开系统相机录像
     *
     * @param activity ;
     * @return 视频文件的保存路径
     */
    public static String requestVideo(final Activity activity, int requestCode) {
        // Same steps as requestCamera, but the file ends in .mp4, goes to the same photos folder,
        // and the video capture action is used.
        path = Environment.getExternalStorageDirectory().getPath() + "/com.evrovex.screensync.demo/photos/" + System.currentTimeMillis() + ".mp4";
        final String basePath = Environment.getExternalStorageDirectory().getPath() + "/com.evrovex.screensync.demo/photos/";
        File file0 = new File(basePath);
        if (!file0.exists()) {
            file0.mkdirs();
        }
        final File file = new File(path);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri uri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            ContentValues contentValues = new ContentValues(1);
            // DATA is the column shared by all MediaStore media tables, so this key also names the
            // file path in the video table.
            contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            Uri uri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        activity.startActivityForResult(intent, requestCode);

        return path;
    }
}
