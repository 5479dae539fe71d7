/*
 * Reads the visible part of an activity's window, which excludes the status bar and a shown soft
 * keyboard.
 */
package com.evrovex.screensync.demo.utils;

import android.app.Activity;
import android.graphics.Rect;

/**
 * 屏幕信息
 */
public class ScreenInfoUtils {

    /**
     * 应用窗口的可见区域
     */
    public static Rect getWindowRect(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect;
    }
}
