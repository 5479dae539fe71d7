/*
 * Calls startForeground with a notification supplied by whoever starts the service, keeping the
 * process in the foreground; binding is refused.
 */
package com.evrovex.screensync.demo.KeepAlive;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 连接期间的前台服务，带 "notification" 通知，保持进程在后台不被回收
 */
public class BackgroundMusicService extends Service {
    private static final int NOTIFICATION_ID = 2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The starting Intent must carry the Notification under the extra "notification".
        Notification notification = intent.getParcelableExtra("notification");
        startForeground(NOTIFICATION_ID, notification);
        // The service is not recreated after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
