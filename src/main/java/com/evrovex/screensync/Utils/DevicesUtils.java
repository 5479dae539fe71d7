/*
 * Static wrappers over Build: the SDK level, the manufacturer and the model.
 */
package com.evrovex.screensync.Utils;

import android.os.Build;

/**
 * 设备信息
 */
public class DevicesUtils {

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getManufacture() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
