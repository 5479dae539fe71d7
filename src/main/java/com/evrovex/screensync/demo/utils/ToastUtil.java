/*
 * Shows toast messages through one shared Toast, so a new message replaces the text on screen
 * instead of queuing behind the last one. showToastInThread moves the call onto the main thread
 * for callers on other threads.
 */
package com.evrovex.screensync.demo.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrovex.screensync.demo.app.MyApp;

public class ToastUtil {
    /**
     * Its duration is fixed when first created, so after showToast runs, showToastLong reuses the
     * short toast and only changes its text.
     */
    private static Toast mToast;

    public static void showToast(final String msg) {
        try {
            // Null or empty messages are ignored.
            if (!TextUtils.isEmpty(msg)) {
                if (mToast == null) {
                    mToast = Toast.makeText(MyApp.getInstance(), msg, Toast.LENGTH_SHORT);
                    mToast.setText(msg);
                } else {
                    mToast.setText(msg);
                }
                mToast.show();
            }
        } catch (IllegalStateException e) {
            Toast.makeText(MyApp.getInstance(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToastLong(final String msg) {
        try {
            if (!TextUtils.isEmpty(msg)) {
                if (mToast == null) {
                    mToast = Toast.makeText(MyApp.getInstance(), msg, Toast.LENGTH_LONG);
                    mToast.setText(msg);
                } else {
                    mToast.setText(msg);
                }
                mToast.show();
            }
        } catch (IllegalStateException e) {
            Toast.makeText(MyApp.getInstance(), msg, Toast.LENGTH_LONG).show();
        }
    }

    public static void showToastInThread(final String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showToast(msg);
            }
        });
    }
}
