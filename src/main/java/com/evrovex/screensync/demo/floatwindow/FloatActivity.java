/*
 * Requests the overlay permission through a screen with no UI and passes the result to every
 * waiting listener. request answers at once when the API level is below M or the permission is
 * already held. Otherwise it queues the listener and starts this activity only for the first one
 * in the queue. onCreate opens the system overlay settings for this package. onActivityResult
 * checks the permission again, calls onSuccess or onFail on each queued listener, clears the queue
 * and finishes.
 */
package com.evrovex.screensync.demo.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 无界面的透明页面：申请悬浮窗权限，结果交给等待中的 PermissionListener
 */
public class FloatActivity extends Activity {

    private static final List<PermissionListener> mPermissionListeners = new ArrayList<>();

    static synchronized void request(Context context, PermissionListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            listener.onSuccess();
            return;
        }
        mPermissionListeners.add(listener);
        // 已有申请在进行时只等待它的结果
        if (mPermissionListeners.size() == 1) {
            Intent intent = new Intent(context, FloatActivity.class);
            // NEW_TASK is needed because the context passed in may not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean granted = Settings.canDrawOverlays(this);
        synchronized (FloatActivity.class) {
            for (PermissionListener listener : mPermissionListeners) {
                if (granted) {
                    listener.onSuccess();
                } else {
                    listener.onFail();
                }
            }
            mPermissionListeners.clear();
        }
        finish();
    }
}
