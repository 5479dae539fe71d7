/*
 * Runs a quick screen-cast session to a receiver whose ip and port arrive in the launch intent.
 * Tapping start passes a Meizu float-window check and a one-time Huawei keep-alive prompt, asks
 * for screen-capture consent, then starts one of two recording services. Neither that button nor
 * the consent result sets the casting flag. The service's local broadcast does, and on the first
 * change to casting it also sends the receiver a UDP start notice with the RTSP port. Every stop
 * path shares hasDoneReleaseFlag so the service stop and paint close run once. While casting with
 * the screen off, a connection-check thread runs.
 */
package com.evrovex.screensync.demo.activity;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovex.screensync.Utils.DevicesUtils;
import com.evrovex.screensync.cast.AudioCaptureAndEncodeThread;
import com.evrovex.screensync.cast.AudioCaptureAndHWEncodeThread;
import com.evrovex.screensync.cast.ScreenRecordSaveFileAndPushService;
import com.evrovex.screensync.cast.ScreenRecordService;
import com.evrovex.screensync.cast.StreamServerThread;
import com.evrovex.screensync.demo.Constants.Constants;
import com.evrovex.screensync.demo.Notifications;
import com.evrovex.screensync.demo.PhysicalShow.AudioCapture;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.base.BaseActivity;
import com.evrovex.screensync.demo.floatwindow.FloatWindowInstance;
import com.evrovex.screensync.demo.rtspConnection.rtspClientConnectionCheckThread;
import com.evrovex.screensync.demo.socket.udp.UdpQuickScreenThread;
import com.evrovex.screensync.demo.utils.CommonUtils;
import com.evrovex.screensync.demo.utils.FloatWindowPermission;
import com.evrovex.screensync.demo.utils.HuaweiBackgroundPermission;
import com.evrovex.screensync.demo.utils.SharedPreUtils;
import com.evrovex.screensync.demo.utils.ToastUtil;
import com.evrovex.screensync.demo.widget.ExitScreenDialog;
import com.evrovex.screensync.demo.widget.HuaweiOpenPermissionDialog;

import java.util.Arrays;

/**
 *  快速投屏
 */
public class QuickScreenActivity extends BaseActivity {
    private static final String TAG = "QuickScreen";
    private TextView server_btn;
    private TextView tvBack;
    private ImageView server_img;
    private TextView server_text;
    /**
     * Receiver address and its UDP port, read in init from the "intentIp" and "intentPort" extras.
     */
    private String ip;
    private int port;
    /**
     * Starts as Constants.RTSP_PORT and is replaced by the port each screencast broadcast carries,
     * so later UDP notices use the latest one.
     */
    int rtspPort;
    public MediaProjectionManager manager;
    public static final int PERMISSION_CODE = 1;
    /**
     * True while casting; set only through setState, and it decides whether back and the back
     * button ask for confirmation.
     */
    private boolean start = false;
    private StreamServerThread streamServer;

    private ExitScreenDialog dialog;
    private HuaweiOpenPermissionDialog permissionDialog;

    private AudioCapture audioCapture;

    /**
     * Guards the stopRecord and closePaint pair so the socket error, socket timeout, exit dialog,
     * stop button and onDestroy paths run it at most once.
     */
    private boolean hasDoneReleaseFlag = false;

    private MediaCodec audioHWEncoder;// 硬编码器
    private AudioCaptureAndHWEncodeThread audioCaptureAndHWEncodeThread;

    private AudioCaptureAndEncodeThread audioCaptureAndEncodeThread;

    // 链接检测线程
    private rtspClientConnectionCheckThread rtspClientConnectionCheckThread;

    /**
     * Registered with the system context, since screen on and off are system broadcasts. Screen on
     * stops and drops the check thread, and screen off starts one while casting.
     */
    private BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {
        // 屏幕状态信号广播接受
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (this) {
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    if (rtspClientConnectionCheckThread != null) {
                        rtspClientConnectionCheckThread.exit();
                        rtspClientConnectionCheckThread = null;
                    }
                }

                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    if (start) {
                        // 当前还在投屏
                        // The thread created in setListener is reused the first time; one that
                        // has run cannot be started again, so an ended check gets a new one.
                        if (rtspClientConnectionCheckThread != null && rtspClientConnectionCheckThread.getState() == Thread.State.NEW) {
                            rtspClientConnectionCheckThread.start();
                        } else if (rtspClientConnectionCheckThread == null || !rtspClientConnectionCheckThread.isAlive()) {
                            rtspClientConnectionCheckThread = new rtspClientConnectionCheckThread(context);
                            rtspClientConnectionCheckThread.start();
                        }
                    }
                }
            }
        }
    };
    private Notifications mNotifications;
    /**
     * True unless the "SoftCode" preference is set, and selects ScreenRecordSaveFileAndPushService
     * over ScreenRecordService for both start and stop.
     */
    private boolean rough = true;

    /**
     * Handles the local broadcasts registered in init and runs each on the UI thread, because most
     * branches change views, show toasts or finish.
     */
    private BroadcastReceiver mCastStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String actionStr = intent.getAction();
                    if (actionStr.equals("com.intent.action.screencast")) {
                        // Casting is reported as 0 in "state". A missing extra defaults to 1 and
                        // so reads as not casting.
                        boolean state = intent.getIntExtra("state", 1) == 0;
                        rtspPort = intent.getIntExtra("castStateRtspPort", Constants.RTSP_PORT);
                        // Tells the receiver about the RTSP port only when the state changes from
                        // not casting to casting, before the flag is updated below.
                        if (!start && state) {
                            new UdpQuickScreenThread(mContext, true, ip, port, rtspPort).start();
                        }
                        setState(state);
                    } else if (actionStr.equals("SHARE_SCREEN_QUICK_RESPONSE")) {
                        // 接受响应指令
                        byte[] response = intent.getByteArrayExtra("responseSubCmd");
                        // Drops the first and last byte of the response, so a 4-byte response
                        // leaves bytes 1 and 2 for the "ok" comparison.
                        byte[] data = Arrays.copyOfRange(response, 1, response.length - 1);
                        Log.e(" 快速投屏 ", " 同屏回调 " + new String(data));
                        // Only "ok" opens the float window, and any other reply closes the
                        // activity.
                        if (new String(data).equals("ok")) {
                            FloatWindowInstance.init(getApplicationContext());
                        } else {
                            finish();
                        }
                    } else if (actionStr.equals("transit_intent")) {
                        Log.e(" 快速投屏 ", " 处理画笔工具 ");
                        // 画笔交互
                        FloatWindowInstance.hiddenBrush();
                    } else if (actionStr.equals("SocketExcption")) {
                        Log.e(" 快速投屏 ", " SOCKET_EXCEPTION ");
                        Toast.makeText(QuickScreenActivity.this, "连接异常！", Toast.LENGTH_SHORT).show();

                        // Releases only if no other path has already done it, then closes the
                        // activity either way.
                        if (!hasDoneReleaseFlag) {
                            stopRecord();
                            FloatWindowInstance.closePaint();
                            hasDoneReleaseFlag = true;
                        }
                        finish();
                    } else if (actionStr.equals("SocketTimeOut")) {
                        Log.e(" 快速投屏 ", " SOCKET_TIME_OUT ");
                        Toast.makeText(QuickScreenActivity.this, "连接超时！", Toast.LENGTH_SHORT).show();

                        // Same once-only release as the socket exception branch.
                        if (!hasDoneReleaseFlag) {
                            stopRecord();
                            FloatWindowInstance.closePaint();
                            hasDoneReleaseFlag = true;
                        }
                        finish();
                    } else if (actionStr.equals("rtspClientDisconnetion")) {
                        Log.e(" 快速投屏 ", " RTSP_CLIENT_DISCONNECTION ");
                        stopRecord();
                        FloatWindowInstance.closePaint();
                    }
                }
            });

        }
    };

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void findViewById() {
        server_btn = (TextView) findViewById(R.id.server_btn);
        server_img = (ImageView) findViewById(R.id.iv_server_img);
        server_text = (TextView) findViewById(R.id.tv_server_text);
        tvBack = (TextView) findViewById(R.id.tv_back);
        // 同屏退出提示
        dialog = new ExitScreenDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!hasDoneReleaseFlag) {
                    stopRecord();
                    FloatWindowInstance.closePaint();
                    hasDoneReleaseFlag = true;
                }
                new UdpQuickScreenThread(mContext, false, ip, port, rtspPort).start();// 通知服务端关闭同屏
                finish();
            }
        });

        // 打开华为保活权限
        permissionDialog = new HuaweiOpenPermissionDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                // 打开保活权限
                if (DevicesUtils.getAndroidVersion() >= Build.VERSION_CODES.O) {
                    // Android 8.0锁屏保活
                    try {
                        HuaweiBackgroundPermission.huaweiJumpBootManager(mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                        HuaweiBackgroundPermission.huaweiJumpAppDetail(mContext);
                    }

                } else {
                    // Android 8.0以下锁屏保活
                    try {
                        HuaweiBackgroundPermission.huaweiJumpScreenLockKillManager(mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 无法跳转到专门的界面，就跳转到应用详情
                        HuaweiBackgroundPermission.huaweiJumpAppDetail(mContext);
                    }
                }
            }
        });
    }

    @Override
    protected void init() {
        // 接受设备的ip地址
        ip = getIntent().getStringExtra("intentIp");
        // The "intentPort" extra must be a decimal string, because Integer.valueOf parses it here.
        port = Integer.valueOf(getIntent().getStringExtra("intentPort"));
        rtspPort = Constants.RTSP_PORT;
        Log.e(" 快速投屏", ip + "  " + port + "  端口号" + rtspPort);
        // Opens in the idle state, so the views show the start labels until a screencast broadcast
        // arrives.
        setState(false);
        // 广播通信
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.intent.action.screencast");// 获取同屏状态
        filter.addAction("SHARE_SCREEN_QUICK_RESPONSE");// 快速投屏响应
        filter.addAction("transit_intent");// 画笔工具
        filter.addAction("SocketExcption");
        filter.addAction("SocketTimeOut");
        filter.addAction("rtspClientDisconnetion");
        // These actions go through LocalBroadcastManager, so only broadcasts sent in-process reach
        // mCastStateReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCastStateReceiver, filter);

        // 屏幕亮灭状态广播
        IntentFilter screenfilter = new IntentFilter();
        screenfilter.addAction(Intent.ACTION_SCREEN_ON);
        screenfilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStatusReceiver, screenfilter);

        mNotifications = new Notifications(getApplicationContext());

        // Read once here, so start and stop always target the same service class for the life of
        // this activity.
        rough = !SharedPreUtils.getInstance().getBoolean("SoftCode", false);
    }

    @Override
    protected void setListener() {

        // Created here but not started. The first screen-off, or an onPause on Meizu, starts this
        // instance while casting.
        rtspClientConnectionCheckThread = new rtspClientConnectionCheckThread(mContext);

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (start) {
                    dialog.show();
                } else {
                    finish();
                }
            }
        });

        server_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While casting the button stops. Otherwise it runs the permission checks and, if
                // they pass, asks for capture consent.
                if (start) {
                    // 关闭画笔工具
                    // 关闭服务
                    // The release is skipped if a socket error or the dialog already did it, but
                    // the UDP stop notice below is still sent.
                    if (!hasDoneReleaseFlag) {
                        stopRecord();
                        FloatWindowInstance.closePaint();
                        hasDoneReleaseFlag = true;
                    }
                    new UdpQuickScreenThread(mContext, false, ip, port, rtspPort).start();// 通知服务端关闭同屏
                    finish();
                } else {
                    ToastUtil.showToast("");
                    // 开启服务
                    boolean canStart = true;
                    // On Meizu ROMs at or below Android 7.0 a missing float-window permission
                    // opens Meizu's permission page and blocks the start.
                    if (FloatWindowPermission.checkIsMeizuRom() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                        if (!FloatWindowPermission.checkFloatWindowPermission(mContext)) {
                            canStart = false;
                            FloatWindowPermission.gotoMeizuPermission(mContext);
                            ToastUtil.showToast(getResources().getString(R.string.open_float_window));
                        }
                    }

                    if (canStart) {
                        // 华为打开保活权限
                        String manufacturer = DevicesUtils.getManufacture().toUpperCase();
                        // On Huawei the first tap only records that the prompt was shown and opens
                        // it, so the dialog appears once per install. Later taps go straight to
                        // startRtspService.
                        if (manufacturer.equals("HUAWEI")) {
                            if (!SharedPreUtils.getInstance().getBoolean("huawei_permission_status", false)) {
                                SharedPreUtils.getInstance().putBoolean("huawei_permission_status", true);
                                permissionDialog.show();
                            } else {
                                startRtspService();
                                // Marked as pushing as soon as consent is requested, before the
                                // user answers, and cleared in onDestroy.
                                SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", true);
                            }
                        } else {
                            startRtspService();
                            SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", true);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On Meizu ROMs leaving the foreground starts the connection check the same way screen-off
     * does, reusing a NEW thread or replacing one that has ended.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (FloatWindowPermission.checkIsMeizuRom()) {
            if (start) {
                // 当前还在投屏
                if (rtspClientConnectionCheckThread != null && rtspClientConnectionCheckThread.getState() == Thread.State.NEW) {
                    rtspClientConnectionCheckThread.start();
                } else if (rtspClientConnectionCheckThread == null || !rtspClientConnectionCheckThread.isAlive()) {
                    rtspClientConnectionCheckThread = new rtspClientConnectionCheckThread(mContext);
                    rtspClientConnectionCheckThread.start();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The consent result comes back through onActivityResult under PERMISSION_CODE.
     */
    private void startRtspService() {
        // 调用系统录屏授权
        manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), PERMISSION_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleRecordScreenRequest(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 处理录屏请求结果，成功的情况下开始录屏
     *
     * @param requestCode Activity叫式传入的请求码
     * @param resultCode  返回码
     * @param data        返回的Intent
     */
    private void handleRecordScreenRequest(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes. The stream size is fixed at 720 by 1280.
        if (requestCode == PERMISSION_CODE) {
            int width = 720;
            int height = 1280;
            if (resultCode == RESULT_OK) {
                // The notification goes to the service as an extra. The service is started with
                // the fixed RTSP_PORT, not the rtspPort field.
                Notification notification = mNotifications.recording(1L);
                // 开启录屏服务
                Intent captureIntent;
                if (rough) {
                    captureIntent = new Intent(this, ScreenRecordSaveFileAndPushService.class);
                } else {
                    captureIntent = new Intent(this, ScreenRecordService.class);
                }
                {
                    // Stream settings are 20 fps and 1,600,000 bits per second, with 2 in
                    // "i_frame". The projection grant travels as resultCode plus the consent
                    // intent in "data".
                    captureIntent.putExtra("frameRate", 20);
                    captureIntent.putExtra("rtspPort", Constants.RTSP_PORT);
                    captureIntent.putExtra("ipaddress", CommonUtils.getWifiAddr());
                    captureIntent.putExtra("width", width);
                    captureIntent.putExtra("height", height);
                    captureIntent.putExtra("resultCode", resultCode);
                    captureIntent.putExtra("data", data);
                    captureIntent.putExtra("notification", notification);
                    captureIntent.putExtra("bitRate", 1600000);
                    captureIntent.putExtra("i_frame", 2);
                    captureIntent.setAction("nativeStart");
                    // Android 8.0 and above require startForegroundService to start a service from
                    // here, and earlier versions use startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(captureIntent);
                    } else {
                        startService(captureIntent);
                    }
                }
            } else {
                // On refusal nothing starts and the Huawei dialog is closed if it is still open.
                if (permissionDialog != null && permissionDialog.isShowing()) {
                    permissionDialog.dismiss();
                }
            }
        }
    }

    /**
     * Keeps the flag and the button text, caption and image in step.
     */
    private void setState(boolean state) {
        start = state;
        server_btn.setText(start ? R.string.stop : R.string.start);
        server_text.setText(start ? R.string.stop_ : R.string.start_);
        server_img.setImageResource(start ? R.drawable.ic_share_screen : R.drawable.ic_share_screen_start);
    }

    /**
     * Sends "nativeStop" to the service class chosen by rough and clears the notifications. The
     * stop uses plain startService because no foreground start is needed for it.
     */
    private void stopRecord() {
        Intent captureIntent;
        if (rough) {
            captureIntent = new Intent(this, ScreenRecordSaveFileAndPushService.class);
        } else {
            captureIntent = new Intent(this, ScreenRecordService.class);
        }
        captureIntent.setAction("nativeStop");
        startService(captureIntent);
        mNotifications.clear();
    }

    @Override
    public void onBackPressed() {
        // Matches the back button: while casting it asks for confirmation, otherwise it closes.
        if (start) {
            dialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // 链接状态监控线程退出运行
        if (rtspClientConnectionCheckThread != null) {
            // Stops the check thread whether or not it was ever started.
            rtspClientConnectionCheckThread.exit();
        }
        // Unlike the socket error paths, this sends the UDP stop notice here, but only when no
        // earlier path released.
        if (!hasDoneReleaseFlag) {
            stopRecord();
            FloatWindowInstance.closePaint();
            new UdpQuickScreenThread(mContext, false, ip, port, rtspPort).start();// 通知服务端关闭同屏
            hasDoneReleaseFlag = true;
        }
        // Unregisters both receivers with the same managers they were registered with in init.
        SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCastStateReceiver);
        //注销广播
        unregisterReceiver(screenStatusReceiver);
        super.onDestroy();
    }
}
