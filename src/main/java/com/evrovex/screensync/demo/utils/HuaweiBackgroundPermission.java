/*
 * Opens Huawei system manager screens, or the app details page, through start. For explicit
 * components, start checks that the screen resolves before launching and throws
 * ActivityNotFoundException otherwise, so callers can fall back.
 */
package com.evrovex.screensync.demo.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 华为后台保活设置页；目标页不存在时抛出ActivityNotFoundException，由调用方改开应用详情
 */
public class HuaweiBackgroundPermission {
    /**
     * Package of the Huawei system manager app that owns both target screens.
     */
    private static final String SYSTEM_MANAGER = "com.huawei.systemmanager";

    /**
     * 启动管理
     */
    public static void huaweiJumpBootManager(Context context) {
        start(context, new Intent().setComponent(new ComponentName(SYSTEM_MANAGER,
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
    }

    /**
     * 锁屏清理
     */
    public static void huaweiJumpScreenLockKillManager(Context context) {
        start(context, new Intent().setComponent(new ComponentName(SYSTEM_MANAGER,
                "com.huawei.systemmanager.optimize.process.ProtectActivity")));
    }

    public static void huaweiJumpAppDetail(Context context) {
        start(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())));
    }

    private static void start(Context context, Intent intent) {
        // Only intents with an explicit component get this check; the app details intent has none
        // and goes straight to startActivity, which throws on its own if nothing handles it.
        if (intent.resolveActivity(context.getPackageManager()) == null && intent.getComponent() != null) {
            throw new ActivityNotFoundException(intent.getComponent().flattenToString());
        }
        // NEW_TASK lets a non-activity context start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
