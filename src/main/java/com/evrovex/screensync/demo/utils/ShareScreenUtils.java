/*
 * Wraps the intents and broadcasts that drive screen casting. Starting a screen push takes two
 * steps: startRtspService asks the system for capture consent, then handleRecordScreenRequest
 * hands the returned resultCode and data, plus capture settings from Constants, to one of two
 * recording services. The isSaveAndShow flag picks that service, and stopRecord uses the same flag
 * to send it "nativeStop". Local-file pushing is started and stopped separately through
 * OdinLoacalFilePushService.
 */
package com.evrovex.screensync.demo.utils;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.support.v4.content.LocalBroadcastManager;

import com.evrovex.screensync.cast.OdinLoacalFilePushService;
import com.evrovex.screensync.cast.ScreenRecordSaveFileAndPushService;
import com.evrovex.screensync.cast.ScreenRecordService;
import com.evrovex.screensync.demo.Constants.Constants;

public class ShareScreenUtils {
    // 启动推流服务
    public static void startRtspService(Activity context, int requestCode) {
        // Only asks for consent; the answer arrives in the activity's onActivityResult under
        // requestCode and must then be passed to handleRecordScreenRequest.
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        context.startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), requestCode);
    }

    public static void startFilePushRTSPServer(Context context, String localFilePath, String localFileIndexPath) {
        Intent offerPipeIntent = new Intent(context, OdinLoacalFilePushService.class);
        offerPipeIntent.putExtra("localFilePath", localFilePath);
        offerPipeIntent.putExtra("localFileIndexPath", localFileIndexPath);
        context.startService(offerPipeIntent);
    }

    public static void stopFilePush(Context context) {
        Intent offerPipeIntent = new Intent(context, OdinLoacalFilePushService.class);
        // The stop request is sent through startService with an action, not stopService, so the
        // running service receives it and shuts itself down.
        offerPipeIntent.setAction("localFileStop");
        context.startService(offerPipeIntent);
    }

    public static void sendScreenPushBroadCast(Context context, boolean pushStatus) {
        Intent intent = new Intent("com.intent.action.screen.push");//发送广播的自定义动作
        String packageName = context.getPackageName();
        ComponentName componentName = new ComponentName(packageName, "com.intent.action.screen.push");//ComponentName为包名和完整类名
        intent.setComponent(componentName);
        intent.putExtra("pushStatus", pushStatus);
        // LocalBroadcastManager delivers only to receivers registered with it inside this app's
        // process, carrying the boolean under "pushStatus".
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * isSaveAndShow must match the value used at start, or "nativeStop" reaches a service that is
     * not recording.
     */
    public static void stopRecord(Context context, boolean isSaveAndShow) {
        Intent stopSocketScreenPush;
        if (isSaveAndShow) {
            stopSocketScreenPush = new Intent(context, ScreenRecordSaveFileAndPushService.class);
        } else {
            stopSocketScreenPush = new Intent(context, ScreenRecordService.class);
        }
        stopSocketScreenPush.setAction("nativeStop");
        context.startService(stopSocketScreenPush);
    }

    public static void handleRecordScreenRequest(Context context, Notification notification, boolean isSaveAndShow, int resultCode, Intent data) {
        Intent startSocketScreenPush;
        if (isSaveAndShow) {
            startSocketScreenPush = new Intent(context, ScreenRecordSaveFileAndPushService.class);
        } else {
            startSocketScreenPush = new Intent(context, ScreenRecordService.class);
        }
        startSocketScreenPush.putExtra("frameRate", Constants.DFRAME_RATE);
        startSocketScreenPush.putExtra("rtspPort", Constants.RTSP_PORT);
        startSocketScreenPush.putExtra("width", Constants.SCREEN_CAPTURE_WIDTH);
        startSocketScreenPush.putExtra("height", Constants.SCREEN_CAPTURE_HEIGHT);
        // resultCode and data are the consent result from the capture intent; without them the
        // service cannot open the projection.
        startSocketScreenPush.putExtra("resultCode", resultCode);
        startSocketScreenPush.putExtra("data", data);
        startSocketScreenPush.putExtra("notification", notification);
        startSocketScreenPush.putExtra("bitRate", Constants.BIT_RATE_MEDIA_CODEC);
        startSocketScreenPush.putExtra("i_frame", Constants.I_FRAME_MEDIA_CODEC);
        startSocketScreenPush.setAction("nativeStart");
        context.startService(startSocketScreenPush);
    }
}
