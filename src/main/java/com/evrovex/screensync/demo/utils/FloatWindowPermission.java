/*
 * Checks and requests the permission to draw overlay windows. From Android M on it asks
 * Settings.canDrawOverlays; on older releases it calls AppOpsManager.checkOp by reflection,
 * because that method is not public API there. A Meizu helper opens that maker's own permission
 * screen, or the app details screen when it is absent.
 */
package com.evrovex.screensync.demo.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

/**
 * 悬浮窗权限（含魅族）
 */
public class FloatWindowPermission {
    /**
     * Operation number passed to checkOp on pre-M devices.
     */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    public static boolean checkIsMeizuRom() {
        // Matches Build.MANUFACTURER without regard to case.
        return "Meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean checkFloatWindowPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Object mode = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class)
                    .invoke(manager, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
            // checkOp returns a boxed Integer, which is unboxed and compared with MODE_ALLOWED.
            return (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            // Any failure of the reflective call is treated as permission granted.
            return true;
        }
    }

    /**
     * 打开魅族权限管理，没有时打开应用详情
     */
    public static void gotoMeizuPermission(Context context) {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("packageName", context.getPackageName());
        // resolveActivity is null when the Meizu security app is not installed, so the app details
        // screen is opened instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        }
        // NEW_TASK lets a non-activity context start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
