/*
 * Static helpers shared across the app. They cover local broadcasts through LocalBroadcastManager,
 * splitting protocol messages into brace-delimited fields, the WiFi IPv4 address, dp-to-pixel
 * conversion, build version values, opening a URL and a foreground check. Several methods reach
 * the application through MyApp.getInstance() and MyApp.getDensity() instead of a passed context,
 * so they need the application object to exist before they run. No state is kept beyond the
 * compiled FIELD pattern.
 */
package com.evrovex.screensync.demo.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.evrovex.screensync.demo.BuildConfig;
import com.evrovex.screensync.demo.app.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 常用工具：本地广播、协议字段解析、WiFi地址、版本号等
 */
public class CommonUtils {
    /**
     * The reluctant .*? stops each match at the first closing brace, and DOTALL lets a field span
     * line breaks. Braces are not balanced, so "{a{b}c}" yields the single field "a{b".
     */
    private static final Pattern FIELD = Pattern.compile("\\{(.*?)\\}", Pattern.DOTALL);

    public static void sendLocalBroadcast(Context context, String action, Bundle bundle) {
        Intent intent = new Intent(action);
        // With a null bundle, a bare intent carrying only the action is sent.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Delivery stays inside this process, reaching only receivers registered through
        // registerLocalBroadcastReceiver.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerLocalBroadcastReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unRegisterLocalBroadcastReceiver(Context context, BroadcastReceiver receiver) {
        // Unregistering needs the same receiver instance that was registered.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * 按顺序取出每个{}中的内容，空字段保留为""
     */
    public static List<String> extractMessage(String msg) {
        List<String> list = new ArrayList<>();
        // A null message gives an empty list instead of an exception, and any text outside braces
        // is skipped.
        if (msg == null) {
            return list;
        }
        Matcher matcher = FIELD.matcher(msg);
        while (matcher.find()) {
            list.add(matcher.group(1));
        }
        return list;
    }

    /**
     * WiFi的IPv4地址
     */
    public static String getWifiAddr() {
        WifiManager wifiManager = (WifiManager) MyApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, (ip >> 24) & 0xFF);
    }

    public static int dip2px(float dpValue) {
        // Adding 0.5 before truncating rounds positive values to nearest: 10dp at density 2.75 is
        // 27.5, plus 0.5 gives 28.
        return (int) (dpValue * MyApp.getDensity() + 0.5F);
    }

    public static String getPhoneInfo() {
        return Build.MODEL;
    }

    public static int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public static String getVersionName(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * 版本名各段加权即版本号：主版本×1000 + 次版本×100 + 修订号，如1.0.48 -> 1048；为空返回0
     */
    public static int versionNameToCode(String versionName) {
        String[] parts = versionName == null ? new String[0] : versionName.split("\\.");
        int[] weights = {1000, 100, 1};
        int code = 0;
        for (int i = 0; i < weights.length && i < parts.length; i++) {
            // Non-digits are stripped from each part, so "48-beta" counts as 48, and a part with
            // no digits counts as 0.
            String digits = parts[i].replaceAll("\\D", "");
            code += weights[i] * (digits.isEmpty() ? 0 : Integer.parseInt(digits));
        }
        return code;
    }

    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-activity context start the browser; if nothing handles the URL,
        // startActivity throws ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String getPackageName() {
        return MyApp.getInstance().getPackageName();
    }

    /**
     * 应用是否在前台
     */
    public static boolean isTop(String packageName) {
        ActivityManager am = (ActivityManager) MyApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null, which falls through to false.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Only a process whose name equals the package (the main process) and whose
                // importance is exactly FOREGROUND counts.
                if (info.processName.equals(packageName)
                        && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 把地址中的主机换成ip，如rtsp://a:8554/x -> rtsp://ip:8554/x
     */
    public static String replaceString(String url, String ip) {
        // The lookbehind starts the match right after "://" and [^:/]+ stops at the port or path,
        // so only the host is replaced; a URL without "://" comes back unchanged.
        return url.replaceFirst("(?<=://)[^:/]+", ip);
    }
}
