/*
 * Lets the user start and stop pushing the device screen over RTSP and keeps the UI in step with
 * that push. Pressing start asks for screen-capture consent through MediaProjectionManager. On
 * RESULT_OK, handleRecordScreenRequest starts one of two recording services, chosen by rough and
 * given fixed capture settings; stopRecord later sends "nativeStop" to the class picked the same
 * way. Local broadcasts report state back: cast-state updates call setState and announce the
 * address in a ScreenBean, a response opens the float window or finishes, and a disconnection
 * tears the recording down. Screen-off broadcasts and onPause start a connection-check thread
 * while pushing, and the "ScreenPushStatus" preference mirrors whether a push runs.
 */
package com.evrovex.screensync.demo.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrovex.screensync.Utils.DevicesUtils;
import com.evrovex.screensync.cast.ScreenRecordSaveFileAndPushService;
import com.evrovex.screensync.cast.ScreenRecordService;
import com.evrovex.screensync.demo.Constants.Constants;
import com.evrovex.screensync.demo.Notifications;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.base.BaseActivity;
import com.evrovex.screensync.demo.floatwindow.FloatWindowInstance;
import com.evrovex.screensync.demo.rtspConnection.rtspClientConnectionCheckThread;
import com.evrovex.screensync.demo.socket.bean.ScreenBean;
import com.evrovex.screensync.demo.utils.CommonUtils;
import com.evrovex.screensync.demo.utils.FloatWindowPermission;
import com.evrovex.screensync.demo.utils.HuaweiBackgroundPermission;
import com.evrovex.screensync.demo.utils.SharedPreUtils;
import com.evrovex.screensync.demo.utils.ToastUtil;
import com.evrovex.screensync.demo.widget.ExitScreenDialog;
import com.evrovex.screensync.demo.widget.HuaweiOpenPermissionDialog;

import java.util.Arrays;

public class MainActivity extends BaseActivity {
  private static final String TAG = "MainActivity";

  /**
   * Request code for the screen-capture consent screen; handleRecordScreenRequest acts only on
   * this code and ignores any other result.
   */
  public static final int PERMISSION_CODE = 1;
  /**
   * True while a push is active, and assigned only inside setState. It decides whether back and
   * stop presses ask for confirmation or finish at once.
   */
  private boolean start = false;
  /**
   * True selects ScreenRecordSaveFileAndPushService and false selects ScreenRecordService.
   * setListener sets it to the inverse of the "SoftCode" preference, so a missing preference gives
   * true. Start and stop read it alike, so both intents reach the same service class.
   */
  private boolean rough = true;

  private TextView server_btn, server_text, tvBack,tvarticul;
  private  Spinner select_articul;
  private ImageView server_img;
  /**
   * Connection-check thread used while the screen is off, or paused on some ROMs. It is created
   * unstarted in setListener, replaced once it has ended, and exited on screen on and in
   * onDestroy.
   */
  private rtspClientConnectionCheckThread rtspClientConnectionCheckThread;

  private Notifications mNotifications;
  private ExitScreenDialog dialog;
  private HuaweiOpenPermissionDialog permissionDialog;
  private ProgressDialog progressDialog;
  private ArrayAdapter<CharSequence> adapter;

  /**
   * Port last reported by a cast-state broadcast, used in the ScreenBean text built as wifi
   * address + ":" + port. It stays 0 until the first such broadcast arrives, so an earlier
   * onDestroy announces port 0.
   */
  private int rtspPort;

  @Override
  protected void setContentView(Bundle savedInstanceState) {
    setContentView(R.layout.activity_main);
  }

  @Override
  protected void findViewById() {
    Log.e(" 安卓的版本号", DevicesUtils.getAndroidVersion() + "   " + Build.VERSION.SDK + "  release   " + Build.VERSION.RELEASE + "  model   " + Build.MODEL);
    server_btn = findViewById(R.id.server_btn);
    server_img = (ImageView) findViewById(R.id.iv_server_img);
    server_text = findViewById(R.id.tv_server_text);
    tvBack = findViewById(R.id.tv_back);
    tvarticul = (TextView)findViewById(R.id.tv_articul);
    select_articul = (Spinner)findViewById(R.id.select_articul);
    // Confirming exit closes the paint window before finishing; onDestroy then stops the recording
    // and clears the stored push flag.
    dialog = new ExitScreenDialog(mContext, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        FloatWindowInstance.closePaint();
        MainActivity.this.finish();
      }
    });

    // On Android O and later this opens the boot-manager screen, and on older versions the
    // screen-lock manager. If that jump throws, it falls back to the app details page. It does not
    // start a push: the flag stored before showing the dialog lets the next start press go
    // straight on.
    permissionDialog = new HuaweiOpenPermissionDialog(mContext, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        permissionDialog.dismiss();
        if (DevicesUtils.getAndroidVersion() >= Build.VERSION_CODES.O) {
          try {
            HuaweiBackgroundPermission.huaweiJumpBootManager(mContext);
          } catch (Exception e) {
            e.printStackTrace();
            HuaweiBackgroundPermission.huaweiJumpAppDetail(mContext);
          }
        } else {
          try {
            HuaweiBackgroundPermission.huaweiJumpScreenLockKillManager(mContext);
          } catch (Exception e) {
            e.printStackTrace();
            HuaweiBackgroundPermission.huaweiJumpAppDetail(mContext);
          }

        }
      }
    });
    // Spinner entries come from R.array.item_articulation, and onItemSelected compares the chosen
    // entry against fixed strings.
    adapter = ArrayAdapter.createFromResource(this, R.array.item_articulation, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    select_articul.setAdapter(adapter);
  }

  @Override
  public void onBackPressed() {
    // Same rule as the back label: while pushing, ask through the exit dialog instead of finishing
    // at once.
    if (start) {
      dialog.show();
    } else {
      finish();
    }
  }

  @Override
  protected void setListener() {
    // Relies on findViewById having run, since setState and the listeners use those views. The
    // check thread is only constructed here and is started later.
    rtspClientConnectionCheckThread = new rtspClientConnectionCheckThread(this.mContext);
    // Restores the button, text and image from the stored push flag. onDestroy and the RTSP
    // disconnection handler clear that flag.
    setState(SharedPreUtils.getInstance().getBoolean("ScreenPushStatus", false));
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.intent.action.screencast");
    filter.addAction("SHARE_SCREEN_RESPONSE");
    filter.addAction("transit_intent");
    filter.addAction("rtspClientDisconnetion");
    // Registered with LocalBroadcastManager, so only in-process broadcasts arrive; onDestroy
    // unregisters it.
    LocalBroadcastManager.getInstance(this).registerReceiver(mCastStateReceiver, filter);
    IntentFilter screenFilter = new IntentFilter();
    screenFilter.addAction(Intent.ACTION_SCREEN_ON);
    screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
    // Screen on/off are system broadcasts, so they need a context-registered receiver; onDestroy
    // unregisters it.
    registerReceiver(screenStatusReceiver, screenFilter);
    mNotifications = new Notifications(getApplicationContext());
    rough = !SharedPreUtils.getInstance().getBoolean("SoftCode", false);
    tvBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (start) {
          dialog.show();
        } else {
          MainActivity.this.finish();
        }
      }
    });
    select_articul.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        select_articul.setSelection(position,true);
        TextView tv = (TextView)view;
        tv.setTextColor(getResources().getColor(R.color.white));
        tv.setTextSize(16.0f);    //设置大小
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        String item = adapter.getItem(position).toString();
        // Only these three exact entries send a local broadcast whose action equals the entry
        // text; any other entry sends nothing.
        if(item.equals("high_definition")){
          CommonUtils.sendLocalBroadcast(MyApp.getInstance(), "high_definition", null);
        }else if(item.equals("middile_articulation")){
          CommonUtils.sendLocalBroadcast(MyApp.getInstance(), "middile_articulation", null);
        }else if(item.equals("low_articulation")){
          CommonUtils.sendLocalBroadcast(MyApp.getInstance(), "low_articulation", null);
        }


      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    server_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // While pushing, the button stops by finishing the activity. onDestroy then announces the
        // stop, stops the recording and clears the stored flag.
        if (start) {
          if (progressDialog != null) {
            progressDialog.setMessage("正在关闭中");
            progressDialog.show();
            progressDialog.dismiss();
          }
          FloatWindowInstance.closePaint();
          MainActivity.this.finish();
        } else {
          boolean canStart = true;
          // 魅族手机需要单独检查悬浮窗权限
          if (FloatWindowPermission.checkIsMeizuRom()) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
              if (!FloatWindowPermission.checkFloatWindowPermission(mContext)) {
                FloatWindowPermission.gotoMeizuPermission(mContext);
                canStart = false;
                ToastUtil.showToast(getResources().getString(R.string.open_float_window));
              }
            }
          }
          if (canStart) {
            // For this manufacturer, the first press only stores "huawei_permission_status" and
            // shows the permission dialog. Every later press starts as on other devices.
            if (DevicesUtils.getManufacture().toUpperCase().equals("HUAWEI")) {
              boolean first = SharedPreUtils.getInstance().getBoolean("huawei_permission_status", false);
              if (!first) {
                SharedPreUtils.getInstance().putBoolean("huawei_permission_status", true);
                permissionDialog.show();
              } else {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage("正在启动中");
                progressDialog.show();
                startRtspService();
                // The push flag is stored when consent is requested, before the consent result is
                // known.
                SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", true);
              }
            } else {
              progressDialog = new ProgressDialog(mContext);
              progressDialog.setMessage("正在启动中");
              progressDialog.show();
              startRtspService();
              SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", true);
            }
          }
        }
      }
    });
  }

  /**
   * Opens the system consent screen; the answer returns through onActivityResult with
   * PERMISSION_CODE.
   */
  private void startRtspService() {
    //请求录屏权限
    MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
    Intent captureIntent = projectionManager.createScreenCaptureIntent();
    startActivityForResult(captureIntent, PERMISSION_CODE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The request is handled before the base class sees the result.
    handleRecordScreenRequest(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void handleRecordScreenRequest(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case PERMISSION_CODE:
        if (resultCode == Activity.RESULT_OK) {
          // The quality label and spinner appear only once consent is given; stopRecord hides them
          // again.
          tvarticul.setVisibility(View.VISIBLE);
          select_articul.setVisibility(View.VISIBLE);
          // The notification is built here and passed to the service as an extra; stopRecord
          // removes it with mNotifications.clear().
          Notification notification = mNotifications.recording(0);
          Intent serviceIntent;
          if (rough) {
            serviceIntent = new Intent(MainActivity.this, ScreenRecordSaveFileAndPushService.class);
          } else {
            serviceIntent = new Intent(MainActivity.this, ScreenRecordService.class);
          }
          // Fixed settings: 20 fps, 720x1280, a bit rate of 3600000 (3.6 Mbit/s) and i_frame 2.
          // The consent resultCode and Intent are forwarded as extras so the service receives the
          // consent result.
          serviceIntent.putExtra("frameRate", 20);
          serviceIntent.putExtra("ipaddress", CommonUtils.getWifiAddr());
          serviceIntent.putExtra("rtspPort", Constants.RTSP_PORT);
          serviceIntent.putExtra("width", 720);
          serviceIntent.putExtra("height", 1280);
          serviceIntent.putExtra("resultCode", resultCode);
          serviceIntent.putExtra("data", intent);
          serviceIntent.putExtra("notification", notification);
          serviceIntent.putExtra("bitRate", 3600000);
          serviceIntent.putExtra("i_frame", 2);
          serviceIntent.setAction("nativeStart");
          // From Android O, a service started in the background must go through
          // startForegroundService. The platform then expects that service to call startForeground
          // promptly.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
          } else {
            startService(serviceIntent);
          }
        } else {
          // On refusal only the progress dialog is closed; the start state and the views stay as
          // they were.
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * The only writer of start. It switches the button label, caption and image between their stop
   * and start resources in one place.
   */
  private void setState(boolean start) {
    this.start = start;
    server_btn.setText(this.start ? R.string.stop : R.string.start);
    server_text.setText(this.start ? R.string.stop_ : R.string.start_);
    server_img.setImageResource(this.start ? R.drawable.ic_share_screen : R.drawable.ic_share_screen_start);
  }

  /**
   * Sends "nativeStop" through a plain startService to the class chosen by rough. It then hides
   * the quality controls and clears the recording notification.
   */
  private void stopRecord() {
    Intent intent;
    if (rough) {
      intent = new Intent(MainActivity.this, ScreenRecordSaveFileAndPushService.class);
    } else {
      intent = new Intent(MainActivity.this, ScreenRecordService.class);
    }
    intent.setAction("nativeStop");
    startService(intent);
    tvarticul.setVisibility(View.INVISIBLE);
    select_articul.setVisibility(View.INVISIBLE);
    mNotifications.clear();
  }

  @Override
  public void onDestroy() {
    // Teardown runs in a fixed order: end the check thread, announce the stopped address, stop
    // recording, clear the flag, close paint, unregister both receivers and dismiss the dialog.
    // super.onDestroy runs last.
    if (rtspClientConnectionCheckThread != null) {
      rtspClientConnectionCheckThread.exit();
    }
    socketService.writeData(new ScreenBean(false, CommonUtils.getWifiAddr() + ":" + rtspPort));
    stopRecord();
    SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", false);
    FloatWindowInstance.closePaint();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mCastStateReceiver);
    unregisterReceiver(screenStatusReceiver);
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    super.onDestroy();
  }

  private BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Locks on the receiver object itself, so screen-on and screen-off handling never overlap.
      synchronized (this) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {//如果接收到的是开屏的广播信号
          Log.e(TAG, "screen on");
          // On screen on, the check ends and its reference is dropped, so the next screen off
          // creates a fresh thread.
          if (rtspClientConnectionCheckThread != null) {
            rtspClientConnectionCheckThread.exit();
            rtspClientConnectionCheckThread = null;
          }
        }
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) { //如果接到的是锁屏的广播信号
          Log.e(TAG, "screen off");
          // The connection check runs only while a push is active.
          if (start) {
            // A thread that has run once cannot be started again, so an ended check gets a new one.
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

  private BroadcastReceiver mCastStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Hops onto the UI thread because every branch touches views, dialogs or the float window.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          String action = intent.getAction();
          boolean isScreenCastState = action.equals("com.intent.action.screencast");
          boolean isScreenResponse = action.equals("SHARE_SCREEN_RESPONSE");
          boolean isTransitIntent = action.equals("transit_intent");
          boolean isRtspDisconnection = action.equals("rtspClientDisconnetion");
          if (isScreenCastState) {
            // A state of 0 means started; any other value, including a missing extra read as 1,
            // means stopped. A missing port falls back to Constants.RTSP_PORT.
            int state = intent.getIntExtra("state", 1);
            boolean start = state == 0 ? true : false;
            rtspPort = intent.getIntExtra("castStateRtspPort", Constants.RTSP_PORT);
            // The ScreenBean announcing this address and port is written only when a push starts
            // while the screen still shows as stopped, so repeated cast-state broadcasts do not
            // announce it again.
            if (!MainActivity.this.start && start) {
              socketService.writeData(new ScreenBean(true, CommonUtils.getWifiAddr() + ":" + rtspPort));
            }
            setState(start);
          } else if (isScreenResponse) {
            // The payload is framed: its first and last bytes are dropped and the rest is decoded
            // with the default charset. For example, four bytes holding a marker, 'o', 'k' and a
            // marker give "ok". Fewer than two bytes make copyOfRange throw.
            byte[] buff = intent.getByteArrayExtra("responseSubCmd");
            byte[] cmd = Arrays.copyOfRange(buff, 1, buff.length - 1);
            String responseSubCmd = new String(cmd);
            // "ok" closes the progress dialog and opens the float window; any other reply finishes
            // the activity.
            if (responseSubCmd.equals("ok")) {
              progressDialog.dismiss();
              FloatWindowInstance.init(getApplicationContext());
            } else {
              finish();
            }
          } else if (isTransitIntent) {
            // Hides only the brush of the float window; push state is unchanged.
            FloatWindowInstance.hiddenBrush();
          } else if (isRtspDisconnection) {
            // Same teardown as onDestroy but without finishing; setState is not called, so the
            // views change only when a later cast-state broadcast arrives.
            socketService.writeData(new ScreenBean(false, CommonUtils.getWifiAddr() + ":" + rtspPort));
            stopRecord();
            SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", false);
            FloatWindowInstance.closePaint();
          }
        }
      });
    }
  };

  @Override
  public void onPause() {
    super.onPause();
    // Uses the same start-or-renew rule as screen off, but on pause and only when checkIsMeizuRom
    // is true.
    if (FloatWindowPermission.checkIsMeizuRom()) {
      if (start) {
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
  public void onResume() {
    super.onResume();
  }

}
