/*
 * Polls StreamerLibrary.NotifyClient() every two seconds on its own thread. On the first false
 * result it sends the local broadcast "rtspClientDisconnetion" and stops itself.
 */
package com.evrovex.screensync.demo.rtspConnection;

import android.content.Context;
import android.util.Log;

import com.evrovex.screensync.StreamerLibrary;
import com.evrovex.screensync.demo.utils.CommonUtils;

public class rtspClientConnectionCheckThread extends Thread {

    private  static final String TAG = "RTSPCONNECTCHECK";
    private Context  context;
    /**
     * Volatile so that a call to exit() from another thread is seen by the loop. The flag is only
     * checked between polls, so stopping can lag by up to one 2-second sleep.
     */
    private volatile boolean exitFlag;

    public rtspClientConnectionCheckThread(Context context) {
        this.context = context;
        exitFlag = false;
    }

    public void exit(){
        exitFlag = true;
    }

    @Override
    public void run() {
        while (exitFlag == false) {
            try {
                boolean clientConnectStatus =  StreamerLibrary.NotifyClient();
                Log.e(TAG, clientConnectStatus+ " 关闭 " );
                if(clientConnectStatus == true)
                    Thread.sleep(2000);
                else {
                    Log.e(TAG, clientConnectStatus+ " 关闭 " );
                    CommonUtils.sendLocalBroadcast(context, "rtspClientDisconnetion", null);
                    exitFlag = true;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                System.out.println(e.toString());
            }
        }
    }
}
