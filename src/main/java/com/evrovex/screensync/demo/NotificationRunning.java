/*
 * Builds the ongoing, low-importance notification shown while the app runs. On Android O and later
 * the constructor first registers a channel, because those versions do not show notifications
 * posted without one, and the builder is tagged with the same channel ID. The builder and the
 * NotificationManager are created lazily and cached, so odinLinkRunning builds a new Notification
 * from one shared builder. clear drops the builder and cancels every notification this app has
 * posted, not only this one.
 */
package com.evrovex.screensync.demo;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public class NotificationRunning extends ContextWrapper {

    private static final String CHANNEL_ID = "OdinLink_Running";

    private static final String CHANNEL_NAME = "OdinLink_Running_Notification";

    private Notification.Builder mBuilder = null;

    private NotificationManager mManager = null;

    public NotificationRunning(Context base) {
        super(base);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            createNotificationChannel();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        // Creating a channel whose ID already exists does not duplicate it, so building this class
        // again only re-registers the same channel.
        getNotificationManager().createNotificationChannel(channel);
    }

    /**
     * Return the notification builder

     * @return The Notification builder object which can be used to add custom setting and pass to
     * Notification Manager to notify
     */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification.Builder getBuilder() {
        if (mBuilder == null) {
            // setOnlyAlertOnce stops re-posts from sounding again, and setLocalOnly keeps the
            // notification off bridged devices.
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(getResources().getString(R.string.runing))
                    .setOngoing(true)
                    .setLocalOnly(true)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.mipmap.ic_launcher);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                builder.setChannelId(CHANNEL_ID).setUsesChronometer(false);
            }
            mBuilder = builder;
        }
        return mBuilder;
    }

    /**
     * Get the notification
     */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Notification odinLinkRunning() {
        return getBuilder().build();
    }

    NotificationManager getNotificationManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    public void clear(){
        // With the builder nulled, the next getBuilder call rebuilds it and re-reads the title
        // string from resources.
        mBuilder = null;
        getNotificationManager().cancelAll();
    }

}
