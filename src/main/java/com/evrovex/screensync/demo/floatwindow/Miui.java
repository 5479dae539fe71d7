/*
 * Handles the overlay permission on devices whose manufacturer string matches one vendor name,
 * ignoring case. req reports success at once when FloatWindowPermission already grants the
 * permission. Otherwise it tries to open the vendor's app-permission editor for this package and
 * reports failure right away, without waiting for the user's choice. The failure is reported
 * whether or not the editor opened.
 */
package com.evrovex.screensync.demo.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evrovex.screensync.demo.utils.FloatWindowPermission;

/**
 * 小米 MIUI（Android 6.0 以下）的悬浮窗权限
 */
class Miui {

    static boolean rom() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static void req(Context context, PermissionListener listener) {
        if (FloatWindowPermission.checkFloatWindowPermission(context)) {
            listener.onSuccess();
            return;
        }
        // 未授权时打开 MIUI 的权限设置页，用户授权后再次打开画笔即可
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.e("miui permission editor not found");
        }
        listener.onFail();
    }
}
