/*
 * Builds the ongoing screen-sharing notification and gives access to the system
 * NotificationManager through the wrapped context. On Android O and later, the constructor
 * registers a low-importance channel before any notification is built, and recording() tags its
 * notification with that channel. clear() cancels every notification the app has posted.
 */
package com.evrovex.screensync.demo;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

/**
 * Wraps a context to build the ongoing "screen sharing" notification that the record services show
 * in the foreground.
 */
public class Notifications extends ContextWrapper {

    private static final String CHANNEL_ID = "OdinLink_Recording";

    private static final String CHANNEL_NAME = "OdinLink_Recording_Notification";

    private NotificationManager mManager = null;

    public Notifications(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound. Creating a channel with an ID
            // that already exists does not add a second one, so each construction may repeat this.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            getNotificationManager().createNotificationChannel(channel);
        }
    }

    /**
     * The notification counts the sharing time up from the given milliseconds already elapsed.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Notification recording(long elapsed) {
        // setWhen moves the start time back by elapsed, so the chronometer shows the time since
        // sharing began. Example: elapsed 65000 shows 01:05 at once.
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getResources().getString(R.string.share_recording))
                .setOngoing(true)
                .setLocalOnly(true)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis() - elapsed)
                .setUsesChronometer(true)
                .setSmallIcon(R.drawable.ic_share_screen);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        return builder.build();
    }

    /**
     * Looked up once on first use and then cached.
     */
    NotificationManager getNotificationManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    public void clear() {
        // cancelAll removes all of this app's notifications, not only the recording one.
        getNotificationManager().cancelAll();
    }
}
