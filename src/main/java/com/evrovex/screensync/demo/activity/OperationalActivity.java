/*
 * Acts as the main control screen after the phone has connected to a screen-sharing server, using
 * the inherited socketService to talk to that server. init() registers a local broadcast receiver
 * for server replies and app events, sends the device registration at most once, and starts a
 * keep-alive foreground service that carries a running notification. Button clicks open feature
 * screens or ask for remote control. For a file send, the receiver either starts an RTSP push or
 * opens a server socket on the first free port of five and announces it. Teardown (unbind, close
 * socket, stop service, unregister, wipe file records) runs in onPause after a leave path sets
 * needDirectReleaseResource, otherwise in onDestroy, and flags stop it from running twice.
 */
package com.evrovex.screensync.demo.activity;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evrovex.filemanager.FileActivity;
import com.evrovex.filemanager.utils.FileUtil;
import com.evrovex.screensync.demo.KeepAlive.BackgroundMusicService;
import com.evrovex.screensync.demo.NotificationRunning;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.base.BaseActivity;
import com.evrovex.screensync.demo.data.FileRecord;
import com.evrovex.screensync.demo.socket.SocketConstants;
import com.evrovex.screensync.demo.socket.SocketService;
import com.evrovex.screensync.demo.socket.bean.AVFilePushBean;
import com.evrovex.screensync.demo.socket.bean.DeviceBean;
import com.evrovex.screensync.demo.socket.bean.FileSendBean;
import com.evrovex.screensync.demo.socket.bean.OtherBean;
import com.evrovex.screensync.demo.socket.bean.RemoteBean;
import com.evrovex.screensync.demo.socket.server.ServerThread;
import com.evrovex.screensync.demo.utils.CommonUtils;
import com.evrovex.screensync.demo.utils.FileUtils;
import com.evrovex.screensync.demo.utils.NoFastClickUtils;
import com.evrovex.screensync.demo.utils.ShareScreenUtils;
import com.evrovex.screensync.demo.utils.SharedPreUtils;
import com.evrovex.screensync.demo.utils.ToastUtil;
import com.evrovex.screensync.demo.vlcplayer.VlcplayerActivity;
import com.evrovex.screensync.demo.widget.ExitScreenDialog;
import com.evrovex.screensync.demo.widget.StartUpDialog;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The boolean fields are shared between the click handlers, the receiver, the timer thread and the
 * lifecycle callbacks, so a step done on one path is not repeated on another.
 */
public class OperationalActivity extends BaseActivity {

    private static final String TAG = "Operational";
    View               breakLink;
    View               phoneScreen;
    View               desktopSync;
    View               mobileBooth;
    View               courseware;
    View               photoRecording;
    View               fileUpload;
    View               drawingBoard;

    /**
     * Playback length of the file being pushed, read on a "Push" SendFile; it is added to the
     * pusher screen's intent only when it is greater than zero.
     */
    private int duration;
    /**
     * mPath holds the path from the latest SendFile broadcast; the later FILE_TRANSFER_RESPONSE
     * and push-started handlers act on whatever path is stored here when they run.
     */
    private String rotation, mPath;
    /**
     * Copied from socketService in service(); when it is non-null it is handed to every
     * ServerThread that createThreadAndServerSocket builds.
     */
    private IConnectionManager mManager = null;
    private ServerThread serverThread;
    private StartUpDialog startUpDialog;
    private NotificationRunning mNotifications;
    private Notification mNotification;
    private NoFastClickUtils noFastClickUtils;
    private boolean isRtsp = false;
    /**
     * Set by the break-link and back paths after they write DEVICE_UNREGISTERED, so teardown does
     * not write it a second time.
     */
    private boolean sendDeviceUnregisterCMD = false;
    /**
     * Guards the one-time pin code and protocol-version registration; it is read and set only
     * while holding the activity's lock.
     */
    private boolean hasSendDeviceRegisterCMD = false;
    /**
     * True while the keep-alive service is stopped; the screencast handler clears it again after
     * it restarts the service.
     */
    private boolean hasStopKeepliveService = false;
    private OperationalBroadcastReceiver mSendBroadcastReceiver;
    private Intent bgMusicServiceIntent;
    /**
     * needDirectReleaseResource asks the next onPause to do the teardown; hasDoneResourceRelease
     * records that it ran, so onDestroy skips it.
     */
    private boolean needDirectReleaseResource = false, hasDoneResourceRelease = false;

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_operational);
    }

    @Override
    protected void findViewById() {
        breakLink = findViewById(R.id.tv_break_link);
        phoneScreen = findViewById(R.id.tv_phone_screen);
        desktopSync = findViewById(R.id.tv_desktop_sync);
        mobileBooth = findViewById(R.id.tv_mobile_booth);
        courseware = findViewById(R.id.tv_ppt_helper);
        photoRecording = findViewById(R.id.tv_phone_recording);
        fileUpload = findViewById(R.id.tv_file_upload);
        drawingBoard = findViewById(R.id.tv_drawing_board);
    }

    /**
     * Builds a ServerThread for one port and opens its socket, returning the port on success or -1
     * on IOException; on failure the field still holds the unstarted thread, which the next
     * attempt replaces.
     */
    private int createThreadAndServerSocket(int port) {
        if (mManager != null) {
            serverThread = new ServerThread(mContext, "", port, mManager);
        } else {
            serverThread = new ServerThread(mContext, "", port);
        }
        try {
            serverThread.createServerSocket();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return port;
    }

    /**
     * Closes any earlier transfer thread and then tries five ports, SERVER_PORT up to SERVER_PORT
     * + 4, in order. For example, if the first two fail to open, the loop stops at SERVER_PORT + 2
     * and returns it. The thread is started only when a port was found; if all five fail it
     * returns -1 and the last failed thread stays in the field for the caller to close.
     */
    private int startFileTransferThread() {
        if (serverThread != null) {
            serverThread.close();
            serverThread = null;
        }

        int port = -1;
        int firstPort = SocketConstants.SERVER_PORT;
        for (int i = firstPort; i <= firstPort + 4; i++) {
            int ret = createThreadAndServerSocket(i);
            if (ret != -1) {
                port = i;
                break;
            }
        }
        if (port != -1) {
            serverThread.start();
        }
        return port;
    }

    /**
     * Called when an upload finishes, when no port could be opened, and during teardown; a null
     * thread is only logged.
     */
    private void closeFileTransferThread() {
        if (serverThread != null) {
            serverThread.close();
            serverThread = null;
        } else {
            Log.e(TAG, "closeFileTransferThread() serverThread == null");
        }
    }

    @Override
    protected void service() {
        if (socketService != null) {
            mManager = socketService.getManager();
        }
    }

    @Override
    protected void setListener() {
        setViewOnClickListener(this, breakLink, phoneScreen, desktopSync, mobileBooth, courseware, photoRecording, fileUpload, drawingBoard);
    }

    /**
     * Synchronized on the activity so the timer thread and the DEVICE_REGISTERED_RESPONSE handler
     * cannot both pass the flag check; the pin code and the protocol version are written at most
     * once per activity instance.
     */
    private synchronized void sendDeviceInfoToServer() {
        if (socketService != null) {
            String serverName = SharedPreUtils.getInstance().getString("serverName");
            // The pin code is stored under the saved server name plus "PinCode", as ScanActivity saves it.
            String pinCode = SharedPreUtils.getInstance().getString((serverName.isEmpty() ? "serverNameIsNull" : serverName) + "PinCode");
            // The flag is set before the writes, so a second caller that gets the lock afterwards
            // skips them.
            if (!hasSendDeviceRegisterCMD) {
                hasSendDeviceRegisterCMD = true;
                socketService.writeData(new DeviceBean(pinCode));
                socketService.writeData(new DeviceBean(SocketConstants.PROTOCOL_VERSION, CommonUtils.getVersionCode()));
            }
        } else {
            Log.e(TAG, "socketService == null");
        }
    }

    /**
     * The receiver is registered before the registration timer is scheduled, so a server reply
     * that arrives during the 300 ms wait is still handled.
     */
    @Override
    protected void init() {
        super.init();
        mSendBroadcastReceiver = new OperationalBroadcastReceiver();
        IntentFilter sendBroadcastFilter = new IntentFilter();
        sendBroadcastFilter.addAction("SendFile");
        sendBroadcastFilter.addAction("FILE_TRANSFER_RESPONSE");
        sendBroadcastFilter.addAction("DEVICE_REGISTERED_RESPONSE");
        sendBroadcastFilter.addAction("REMOTE_CONTROL_RESPONSE");
        sendBroadcastFilter.addAction("MOBILE_BOOTH_RESPONSE");
        sendBroadcastFilter.addAction("com.intent.action.localfilepush");
        sendBroadcastFilter.addAction("com.intent.action.screencast");
        sendBroadcastFilter.addAction("SocketDisconnection");
        sendBroadcastFilter.addAction("UP_LOAD_Finish");
        sendBroadcastFilter.addAction("com.intent.action.local.file.push.started");
        // Registered on the application instance rather than this activity, so it stays active
        // until the teardown in onPause or onDestroy unregisters it.
        CommonUtils.registerLocalBroadcastReceiver(MyApp.getInstance(), mSendBroadcastReceiver, sendBroadcastFilter);

        // When this preference is false, no timer is scheduled and registration waits for the
        // DEVICE_REGISTERED_RESPONSE broadcast.
        if (SharedPreUtils.getInstance().getBoolean("received_device_request_times", false)) {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    sendDeviceInfoToServer();
                }
            };
            Timer timer = new Timer();
            // The task runs once, 300 ms later, on the Timer's own background thread, which is why
            // sendDeviceInfoToServer is synchronized.
            timer.schedule(timerTask, 300);
        }

        startUpDialog = new StartUpDialog(mContext);

        mNotifications = new NotificationRunning(getApplicationContext());
        mNotification = mNotifications.odinLinkRunning();

        bgMusicServiceIntent = new Intent(this, BackgroundMusicService.class);
        // The notification from NotificationRunning travels to the keep-alive service as an intent
        // extra.
        bgMusicServiceIntent.putExtra("notification", mNotification);
        // From API 26 the service is started with startForegroundService, and below that with
        // plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(bgMusicServiceIntent);
        } else {
            startService(bgMusicServiceIntent);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Teardown runs here only after a leave path has set needDirectReleaseResource just before
     * calling finish(); otherwise pausing, for example to open a feature screen, releases nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (needDirectReleaseResource) {
            doUnBind();
            closeFileTransferThread();

            if (!hasStopKeepliveService && bgMusicServiceIntent != null && mNotifications != null) {
                stopService(bgMusicServiceIntent);
                mNotifications.clear();
                hasStopKeepliveService = true;
            }

            // The break-link and back paths set this flag after writing DEVICE_UNREGISTERED, so
            // this write is skipped when it was already sent there.
            if (socketService != null && !sendDeviceUnregisterCMD) {
                socketService.writeData(new DeviceBean(SocketConstants.DEVICE_UNREGISTERED));
            }

            // Removes every FileRecord, including those pushFile inserted during this session.
            MyApp.getDaoSession().getFileRecordDao().deleteAll();
            CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getInstance(), mSendBroadcastReceiver);

            // Clearing the request and marking the release done stops a later pause and onDestroy
            // from repeating these steps.
            needDirectReleaseResource = false;
            hasDoneResourceRelease = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Every button goes through this check, so a click that comes too soon after the last one
        // is dropped.
        if (noFastClickUtils.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            // 断开连接
            case R.id.tv_break_link:
                if (!hasStopKeepliveService && bgMusicServiceIntent != null && mNotifications != null) {
                    // The keep-alive service is stopped 1000 ms later on the main looper, and
                    // hasStopKeepliveService becomes true only when that runnable runs.
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopService(bgMusicServiceIntent);
                            mNotifications.clear();
                            hasStopKeepliveService = true;
                        }
                    }, 1000);
                }
                SharedPreUtils.getInstance().putBoolean("SocketConnect", false);
                if (socketService != null) {
                    // The OtherBean is written first and DEVICE_UNREGISTERED second; setting the
                    // flag makes the teardown skip its own unregister write.
                    socketService.writeData(new OtherBean(false, ""));
                    socketService.writeData(new DeviceBean(SocketConstants.DEVICE_UNREGISTERED));
                    sendDeviceUnregisterCMD = true;
                }
                SharedPreUtils.getInstance().putBoolean("Record", false);
                Intent intent = new Intent(mContext, ScanActivity.class);
                intent.putExtra("from_activity_name", getClass().getSimpleName());
                startActivity(intent);
                // Set before finish() so that the onPause which follows does the full release.
                needDirectReleaseResource = true;
                finish();
                break;
            //远程控制
            case R.id.tv_desktop_sync:
                // The dialog stays up until a REMOTE_CONTROL_RESPONSE arrives and the receiver
                // dismisses it.
                startUpDialog.show();
                socketService.writeData(new RemoteBean("On"));
                break;
            case R.id.tv_phone_screen:
                startActivity(MainActivity.class);
                break;
            case R.id.tv_mobile_booth:
                startActivity(OdinPhysicalShowActivity.class);
                break;
            //电子白板
            case R.id.tv_drawing_board:
                startActivity(DrawingBoardActivity.class);
                break;
            //手机录屏
            case R.id.tv_phone_recording:
                startActivity(RecordActivity.class);
                break;
            //多媒体文件
            case R.id.tv_file_upload:
                startActivity(new Intent(mContext, FileActivity.class));
                break;
            //PPT助手
            case R.id.tv_ppt_helper:
                startActivity(PptHelperActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Back does not close the screen directly; it shows an exit dialog, and confirming it runs the
     * same steps as break-link, except that the keep-alive service is stopped at once instead of
     * after a delay.
     */
    @Override
    public void onBackPressed() {
        new ExitScreenDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasStopKeepliveService && bgMusicServiceIntent != null && mNotifications != null) {
                    stopService(bgMusicServiceIntent);
                    mNotifications.clear();
                    hasStopKeepliveService = true;
                }

                SharedPreUtils.getInstance().putBoolean("SocketConnect", false);
                if (socketService != null) {
                    socketService.writeData(new OtherBean(false, ""));
                    socketService.writeData(new DeviceBean(SocketConstants.DEVICE_UNREGISTERED));
                    sendDeviceUnregisterCMD = true;
                }
                SharedPreUtils.getInstance().putBoolean("Record", false);
                Intent intent = new Intent(mContext, ScanActivity.class);
                intent.putExtra("from_activity_name", "OperationalActivity");
                startActivity(intent);
                needDirectReleaseResource = true;
                finish();
            }
        }).show();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Fallback teardown for when none of the leave paths ran, for example when the system destroys
     * the activity. It runs the same steps as onPause except doUnBind.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!hasDoneResourceRelease) {
            closeFileTransferThread();
            if (!hasStopKeepliveService && bgMusicServiceIntent != null && mNotifications != null) {
                stopService(bgMusicServiceIntent);
                mNotifications.clear();
                hasStopKeepliveService = true;
            }
            if (socketService != null && !sendDeviceUnregisterCMD) {
                socketService.writeData(new DeviceBean(SocketConstants.DEVICE_UNREGISTERED));
            }
            MyApp.getDaoSession().getFileRecordDao().deleteAll();
            CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getInstance(), mSendBroadcastReceiver);
        }
        if (startUpDialog != null) {
            if (!isFinishing()) {
                startUpDialog.dismiss();
            }
        }
    }

    /**
     * Returns the rotation metadata string, such as "90", only for a path ending in ".mp4"
     * (case-sensitive). A null or empty path, any other suffix, an IllegalArgumentException from
     * setDataSource, or missing metadata all yield "0".
     */
    private String RotationDegree(String path) {
        String rotation = "0";
        if (path != null && path.length() > 0) {
            if (path.endsWith(".mp4")) {
                MediaMetadataRetriever retr = new MediaMetadataRetriever();
                try {
                    retr.setDataSource(path);
                    rotation = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (rotation == null) {
                    rotation = "0";
                }
            }
        }
        return rotation;
    }


    /**
     * Handles the server's reply to a file offer for mPath. The first and last bytes of subCmd are
     * dropped and the rest is decoded, so a four-byte array holding o and k in the middle gives
     * "ok"; subCmd needs at least two bytes. Any reply other than "ok" or "exist" is ignored.
     */
    private void pushFile(byte[] subCmd) {
        byte[] content = Arrays.copyOfRange(subCmd, 1, subCmd.length - 1);
        String message = new String(content);
        if (message.equals("ok")) {
            // On "ok" a record is inserted without any duplicate check, so offering the same file
            // twice produces two records.
            FileRecord record = new FileRecord();
            record.setFilePath(mPath);
            File file = new File(mPath);
            String name = file.getName();
            record.setFileName(name);
            record.setTime(System.currentTimeMillis());
            MyApp.getDaoSession().getFileRecordDao().insert(record);
        } else if (message.equals("exist")) {
            boolean isExist = false;
            // This broadcast also reaches this activity's own receiver, which closes the transfer
            // thread.
            CommonUtils.sendLocalBroadcast(MyApp.getInstance(), "UP_LOAD_Finish", null);
            List<FileRecord> list = MyApp.getDaoSession().getFileRecordDao().loadAll();
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    String recordName = list.get(i).getFileName();
                    String fileName = new File(mPath).getName();
                    // Matching is done on file name only, so a file with the same name in another
                    // folder counts as already recorded.
                    if (recordName.equals(fileName)) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (!isExist) {
                FileRecord record = new FileRecord();
                record.setFilePath(mPath);
                File file = new File(mPath);
                String name = file.getName();
                record.setFileName(name);
                record.setTime(System.currentTimeMillis());
                MyApp.getDaoSession().getFileRecordDao().insert(record);
            }

            // For ppt or pptx files the server is told to use its existing copy, and
            // PptHelperActivity is asked to load the thumbnails from the local path itself.
            if (FileUtil.checkSuffix(mPath, new String[]{"ppt", "pptx"})) {
                socketService.writeData(new FileSendBean(true, mPath));
                Intent pptHelperIntent = new Intent(mContext, PptHelperActivity.class);
                pptHelperIntent.putExtra("need_self_load_ppt_thumbnail", true);
                pptHelperIntent.putExtra("need_self_load_ppt_thumbnail_path", mPath);
                startActivity(pptHelperIntent);
            }
        }
    }

    android.os.Handler handler2 = new android.os.Handler(new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    });

    private class OperationalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // When the file does not exist, a toast is shown; a "Push" request stops there,
                // but any other type goes on to offer the missing path.
                case "SendFile":
                    String type = intent.getStringExtra("FilePushType");
                    mPath = intent.getStringExtra("FilePath");
                    File file = new File(mPath);
                    if (!file.exists()) {
                        Toast.makeText(OperationalActivity.this, String.format(getString(R.string.proxy), mPath), Toast.LENGTH_SHORT).show();
                        if ("Push".equals(type)) {
                            return;
                        }
                    }
                    // The push path only starts the RTSP server here; the announcement to the
                    // server and the pusher screen wait for the push-started broadcast.
                    if (type != null && type.equals("Push")) {
                        isRtsp = true;
                        duration = FileUtils.getAudioVideoFileDuration(mPath);
                        CommonUtils.sendLocalBroadcast(MyApp.getInstance(), "LOCAL_FILE_PUSH_RTSP_SERVER_STARTING", null);
                        ShareScreenUtils.startFilePushRTSPServer(mContext, mPath, "test.vts");
                    } else {
                        isRtsp = false;
                        // The ServerThread is given the path before the address is announced, so
                        // the file is already set when the remote side connects.
                        int port = startFileTransferThread();
                        if (port != -1) {
                            if (serverThread != null) {
                                serverThread.setPath(mPath);
                            }
                            // The announced address is the Wi-Fi address, a colon, and the port
                            // that was found, together with the file path.
                            socketService.writeData(new FileSendBean(CommonUtils.getWifiAddr() + ":" + port, mPath));
                            CommonUtils.sendLocalBroadcast(MyApp.getInstance(), "UP_LOAD", null);
                        } else {
                            // All five ports failed, so the unstarted thread left in the field is
                            // closed.
                            closeFileTransferThread();
                            ToastUtil.showToast(getResources().getString(R.string.port_used));
                        }
                    }
                    break;
                case "FILE_TRANSFER_RESPONSE":
                    byte[] subCmd = intent.getByteArrayExtra("responseSubCmd");
                    pushFile(subCmd);
                    break;
                case "DEVICE_REGISTERED_RESPONSE":
                    // This reply triggers registration if the timer has not already done it;
                    // without a socketService the reply is ignored.
                    if (socketService != null) {
                        String serverName = SharedPreUtils.getInstance().getString("serverName");
                        String pinCode = SharedPreUtils.getInstance().getString((serverName.isEmpty() ? "serverNameIsNull" : serverName) + "PinCode");
                        // Same lock as sendDeviceInfoToServer, which the timer thread runs.
                        synchronized (OperationalActivity.this) {
                            if (!hasSendDeviceRegisterCMD) {
                                hasSendDeviceRegisterCMD = true;
                                socketService.writeData(new DeviceBean(pinCode));
                                socketService.writeData(new DeviceBean(SocketConstants.PROTOCOL_VERSION, CommonUtils.getVersionCode()));
                            }
                        }
                    }
                    break;
                case "REMOTE_CONTROL_RESPONSE":
                    byte[] subCmdArray = intent.getByteArrayExtra("responseSubCmd");
                    // Unlike the file and booth replies, the whole byte array is decoded here,
                    // without dropping the first and last bytes.
                    String message = new String(subCmdArray);
                    List<String> list = CommonUtils.extractMessage(message);
                    // Only a reply that extracts into exactly two parts, the first being "ok",
                    // counts as granted; anything else dismisses the dialog and shows the denial
                    // toast.
                    if (list.size() == 2 && list.get(0).equals("ok")) {
                        String url = list.get(1);
                        // Braces are removed from the address, so a second part "{x}" becomes "x".
                        // If nothing is left, the dialog stays shown and no player starts.
                        url = url.replace("{", "");
                        url = url.replace("}", "");
                        if (!TextUtils.isEmpty(url)) {
                            if (startUpDialog != null) {
                                startUpDialog.dismiss();
                            }
                            Intent vlcIntent = new Intent(OperationalActivity.this, VlcplayerActivity.class);
                            vlcIntent.putExtra("url", url);
                            startActivity(vlcIntent);
                        }
                    } else {
                        if (startUpDialog != null) {
                            startUpDialog.dismiss();
                        }
                        ToastUtil.showToast(getResources().getString(R.string.remote_denied));
                    }
                    break;
                case "MOBILE_BOOTH_RESPONSE":
                    byte[] boothSubCmd = intent.getByteArrayExtra("responseSubCmd");
                    // Framed like the file reply: the outer two bytes are dropped, and only a
                    // reply other than "ok" is shown as a rejection.
                    byte[] content = Arrays.copyOfRange(boothSubCmd, 1, boothSubCmd.length - 1);
                    String boothReply = new String(content);
                    if (!boothReply.equals("ok")) {
                        ToastUtil.showToast(getResources().getString(R.string.physical_reject));
                    }
                    break;
                case "com.intent.action.localfilepush":
                    int state = intent.getIntExtra("file_push_state", 1);
                    if (state == 0) {
                    }
                    break;
                case "com.intent.action.local.file.push.started":
                    String localPushRtspUrl = intent.getStringExtra("localPushRtspUrl");
                    // The URL from the push service is passed through CommonUtils.replaceString
                    // with the current Wi-Fi address before it is sent to the server.
                    localPushRtspUrl = CommonUtils.replaceString(localPushRtspUrl, CommonUtils.getWifiAddr());
                    rotation = RotationDegree(mPath);
                    // The rotation of mPath and the value 5120 go to the server with the stream
                    // URL; the same 5120 is passed below when the file ID is computed.
                    socketService.writeData(new AVFilePushBean(localPushRtspUrl, mPath, rotation, 5120));
                    CommonUtils.sendLocalBroadcast(MyApp.getInstance(), "LOCAL_FILE_PUSH_RTSP_SERVER_STARTED", null);
                    Intent pusherIntent = new Intent(mContext, AudioVideoFilePusherControlActivity.class);
                    String fileNameMD5 = FileUtils.getAVPushFileMD5(mPath, 5120);
                    pusherIntent.putExtra("fileId", fileNameMD5);
                    // A duration of zero or less is not sent, so the pusher screen finds no
                    // "duration" extra.
                    if (duration > 0) {
                        pusherIntent.putExtra("duration", duration);
                    }
                    startActivity(pusherIntent);
                    break;
                case "SocketDisconnection":
                    if (socketService != null) {
                        socketService.writeData(new OtherBean(false, ""));
                    }

                    SharedPreUtils.getInstance().putBoolean("Record", false);

                    SharedPreUtils.getInstance().putBoolean("SocketConnect", false);

                    // When the app is in the foreground it returns to ScanActivity; otherwise it
                    // stops SocketService and opens no screen.
                    if (CommonUtils.isTop(CommonUtils.getPackageName())) {
                        Intent indexIntent = new Intent(mContext, ScanActivity.class);
                        indexIntent.putExtra("from_activity_name", getClass().getSimpleName());
                        startActivity(indexIntent);
                    } else {
                        stopService(new Intent(getApplicationContext(), SocketService.class));
                    }
                    // Like the leave buttons, this asks the following onPause to do the full
                    // teardown.
                    needDirectReleaseResource = true;
                    finish();
                    break;
                // Sent by pushFile on "exist", and possibly by other senders, to end the server
                // socket opened for the offer.
                case "UP_LOAD_Finish":
                    closeFileTransferThread();
                    break;
                case "com.intent.action.screencast": {
                    // State 0 means casting is active and the keep-alive service is stopped; any
                    // other value, including the default 1, restarts it and clears the flag so a
                    // later teardown stops it again.
                    int castState = intent.getIntExtra("state", 1);
                    boolean isCasting = castState == 0;
                    if (isCasting) {
                        if (!hasStopKeepliveService && bgMusicServiceIntent != null && mNotifications != null) {
                            stopService(bgMusicServiceIntent);
                            mNotifications.clear();
                            hasStopKeepliveService = true;
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(bgMusicServiceIntent);
                        } else {
                            startService(bgMusicServiceIntent);
                        }
                        hasStopKeepliveService = false;
                    }
                }
                break;
            }
        }
    }

}
