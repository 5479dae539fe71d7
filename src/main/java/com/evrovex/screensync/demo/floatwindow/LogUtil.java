/*
 * Writes debug and error messages to the Android log, all under one fixed tag.
 */
package com.evrovex.screensync.demo.floatwindow;

import android.util.Log;

@SuppressWarnings("unused")
class LogUtil {

    private static final String TAG = "FloatWindow";

    static void d(String msg) {
        Log.d(TAG, msg);
    }

    static void e(String msg) {
        Log.e(TAG, msg);
    }

}
