/*
 * Lists servers found over UDP and connects to one, whether a listed device is tapped, a QR code
 * is scanned or an address is typed. Discovery and pairing run in UdpBroadThread instances that
 * report back through mHandler: what 0 adds a device row, what 1 starts SocketService with an
 * address and port or opens manual pairing, and what 2 reports the device as busy. Pin codes and
 * last-connection dates live in SharedPreUtils under keys built from the device name, which the
 * tap, scan and handler paths all share. When a "SocketConnectionSuccess" broadcast arrives, the
 * activity opens OperationalActivity and finishes.
 */
package com.evrovex.screensync.demo.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.adapter.DeviceAdapter;
import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.base.BaseActivity;
import com.evrovex.screensync.demo.base.OnItemClickListener;
import com.evrovex.screensync.demo.doodle.util.patch.DateUtil;
import com.evrovex.screensync.demo.socket.SocketService;
import com.evrovex.screensync.demo.socket.udp.Device;
import com.evrovex.screensync.demo.socket.udp.UdpBroadThread;
import com.evrovex.screensync.demo.utils.CommonUtils;
import com.evrovex.screensync.demo.utils.IpV4Util;
import com.evrovex.screensync.demo.utils.NoFastClickUtils;
import com.evrovex.screensync.demo.utils.SharedPreUtils;
import com.evrovex.screensync.demo.utils.ToastUtil;
import com.evrovex.screensync.demo.widget.ConfirmNetworkDialog;
import com.evrovex.screensync.demo.widget.DeviceDialog;
import com.evrovex.zxinglibrary.android.CaptureActivity;
import com.evrovex.zxinglibrary.bean.ZxingConfig;

import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends BaseActivity {
    private static final String TAG = "ScanActivity";
    private View scan;
    private View setting;
    private View add;
    private XRecyclerView recycler;
    private DeviceAdapter adapter;
    private MessageBroadcastReceiver mMessageBroadcastReceiver;
    /**
     * Name and address text of the last tapped row; case 1 of mHandler reads deviceName to choose
     * the pin-code and date keys.
     */
    private String deviceName;
    private String ipAddress;
    private boolean start = false;
    /**
     * Only one UdpBroadThread is held at a time; each refresh or tap closes the current one before
     * replacing it, and onDestroy closes the last.
     */
    private UdpBroadThread udpThread;
    private ImageView ivScan;
    /**
     * Created in findViewById() with alpha from 0.3 to 1.0; startAnimation and stopAnimation do
     * nothing while it is still null.
     */
    private AlphaAnimation alphaAnimation;
    private ConfirmNetworkDialog dialog;
    public static final int PERMISSION_CODE = 1;

    // 为true时，在onResume中解绑当前的连接（即与服务断开连接），
    // 然后停止已经启动的SocketService
    private boolean needUnbindAndStopSocketServer;

    /**
     * Pulses the scan icon: 600 ms fades, repeated forever and reversed each time, so alpha swings
     * 0.3 to 1.0 and back. Returns silently if the animation or view has not been created yet.
     */
    private void startAnimation(ImageView imageView) {
        if (alphaAnimation == null || imageView == null) {
            return;
        }
        alphaAnimation.setDuration(600);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        imageView.setAnimation(alphaAnimation);
        alphaAnimation.start();
    }

    private void stopAnimation() {
        if (alphaAnimation != null) {
            alphaAnimation.cancel();
        }
    }

    /**
     * Bound to the looper of the thread that builds the activity, so UDP threads and dialogs given
     * this handler can post results that touch views. msg.obj holds the raw reply text for what 0
     * and 1; the busy message (what 2) carries no obj.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message = (String) msg.obj;
            Log.e("ResposeListener666  ", message + "   " + msg.what);

            switch (msg.what) {
                case 0:
                    // info[0] is both the row's name and the key under which case 1 stores the
                    // last connection date, so a non-empty value means this device was connected
                    // before.
                    List<String> info = CommonUtils.extractMessage(message);
                    String lastConnection = SharedPreUtils.getInstance().getString(info.get(0));
                    int remarkEnd = info.get(2).length();
                    String remark = info.get(2).substring(1, remarkEnd).replace("/", "");
                    Device device;
                    if (TextUtils.isEmpty(lastConnection)) {
                        device = new Device(info.get(0), getResources().getString(R.string.initial_connection), remark);
                    } else {
                        device = new Device(info.get(0), getResources().getString(R.string.last_connection) + lastConnection, remark);
                    }
                    adapter.addDevice(device);
                    break;
                case 1:
                    List<String> infos = CommonUtils.extractMessage(message);

                    // An empty first field sends the user to manual pairing in DeviceDialog, which
                    // gets infos[3] without its first character and this same handler.
                    if (TextUtils.isEmpty(infos.get(0)) && mContext != null) {
                        int infoEnd = infos.get(3).length();
                        String infoName = infos.get(3).substring(1, infoEnd);
                        new DeviceDialog(mContext, deviceName, infoName, mHandler).show();
                    } else {
                        // Otherwise infos[0] and infos[1] are the address and port for
                        // SocketService; the pin in infos[2] is saved so the next tap on this
                        // device skips the dialog (see onItemClick).
                        Intent intent = new Intent(getApplicationContext(), SocketService.class);
                        intent.putExtra("intentIp", infos.get(0));
                        intent.putExtra("intentPort", infos.get(1));
                        startService(intent);
                        // An empty device name uses the fixed "serverNameIsNullPinCode" key, the
                        // same one onItemClick and the six-field scan path use.
                        if (deviceName.equals("")) {
                            SharedPreUtils.getInstance().putString("serverNameIsNullPinCode", infos.get(2));
                        } else {
                            SharedPreUtils.getInstance().putString(deviceName + "PinCode", infos.get(2));
                        }

                        // The date stored under the device name is what case 0 later shows as the
                        // last connection; "serverName" records which server is current.
                        SharedPreUtils.getInstance().putString(deviceName, DateUtil.getDate());
                        SharedPreUtils.getInstance().putString("serverName", deviceName);
                    }

                    break;
                case 2:
                    // Sent by the check thread in onItemClick when the pairing thread's free flag
                    // is still false after 300 ms.
                    ToastUtil.showToast("设备已被占用");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        // Permissions are requested as soon as the layout is set, before the user can open the
        // camera scanner.
        setContentView(R.layout.activity_scan);
        applyPermission();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findViewById() {
        setting = findViewById(R.id.iv_setting);
        add = findViewById(R.id.iv_add);
        scan = findViewById(R.id.ll_scan);
        recycler = (XRecyclerView) findViewById(R.id.recycler_view);
        ivScan = (ImageView) findViewById(R.id.iv_scan);
        // This dialog's button only dismisses it; onActivityResult shows it when a scanned code is
        // not usable or its address is on another network segment.
        dialog = new ConfirmNetworkDialog(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        needUnbindAndStopSocketServer = false;
        alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set in init() from the launching intent; clearing it makes the unbind and
        // stop happen once, not on every later resume.
        if (needUnbindAndStopSocketServer) {
            doUnBind();
            stopService(new Intent(getApplicationContext(), SocketService.class));
            needUnbindAndStopSocketServer = false;
        }
    }

    @Override
    protected void setListener() {
        setViewOnClickListener(this, scan, setting, add);
        // The animation starts together with the listeners and runs until onDestroy cancels it.
        startAnimation(ivScan);
    }

    @Override
    protected void init() {
        super.init();
        // 判断来自哪个Activity，如果是OperationalActivity或OperationalBroadcastReceiver则需要停止SocketService
        String fromActivity = getIntent().getStringExtra("from_activity_name");
        if (fromActivity != null
                && (fromActivity.equals("OperationalActivity") || fromActivity.equals("OperationalBroadcastReceiver"))) {
            needUnbindAndStopSocketServer = true;
        } else {
            needUnbindAndStopSocketServer = false;
        }

        // Starts discovery with mode 1 and an empty pin and address; replies come back through
        // mHandler. init uses recycler, so findViewById() must already have run.
        udpThread = new UdpBroadThread(mHandler, 1, "", "");
        udpThread.start();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(layoutManager);
        // true为支持下拉刷新，false为不支持
        recycler.setPullRefreshEnabled(true);
        // true为支持上拉加载更多，false为不支持
        recycler.setLoadingMoreEnabled(false);
        // 是否显示更新时间
        recycler.getDefaultRefreshHeaderView().setRefreshTimeVisible(true);
        // 设置刷新进度样式
        recycler.setRefreshProgressStyle(23);
        // 设置下拉刷新监听事件
        recycler.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // 清空已经显示服务器
                adapter.clear();
                // 关闭当前UDP线程
                udpThread.close();
                // 创建一个新的UDP线程，去获取服务器信息
                udpThread = new UdpBroadThread(mHandler, 1, "", "");
                udpThread.start();
                // refreshComplete is called right away, without waiting for the new thread's
                // replies, so rows can still appear after the spinner stops.
                recycler.refreshComplete();
            }

            @Override
            public void onLoadMore() {
            }
        });

        // Reads the name and address straight from the row's TextViews, so they must match the
        // values the pin-code keys were saved under.
        adapter = new DeviceAdapter(mContext, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                deviceName = ((TextView) (view.findViewById(R.id.tv_device_name))).getText().toString();
                ipAddress = ((TextView) view.findViewById(R.id.tv_device_ip_address)).getText().toString();
                String pinCode;
                // Same key rule as case 1 of mHandler: an empty name maps to
                // "serverNameIsNullPinCode".
                if (deviceName.equals("")) {
                    pinCode = SharedPreUtils.getInstance().getString("serverNameIsNullPinCode");
                } else {
                    pinCode = SharedPreUtils.getInstance().getString(deviceName + "PinCode");
                }

                // 如果PinCode不为空，直接进行连接
                if (!TextUtils.isEmpty(pinCode)) {
                    // The running discovery thread is closed before a pairing thread, started with
                    // mode 2, the stored pin and the tapped address, replaces it.
                    udpThread.close();
                    // 传入第三个参数PinCode码
                    udpThread = new UdpBroadThread(mHandler, 2, pinCode, ipAddress);
                    udpThread.start();
                    // The check reads this pairing's thread, not one a later tap or refresh starts.
                    final UdpBroadThread pairingThread = udpThread;

                    // The wait runs off the UI thread so taps are not blocked; after 300 ms a
                    // still-false free flag posts what 2 to show the busy toast.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // 先休眠300ms之后，再判断设备是否被占用
                                Thread.sleep(300);
                                if (pairingThread.getFreeFlag() == false) {
                                    Message message = new Message();
                                    message.what = 2;
                                    mHandler.sendMessage(message);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
                // 如果为空，弹出Dialog进行手动配对连接
                else {
                    // With no stored pin, DeviceDialog gets the name, address and mHandler so it
                    // can report back through the same handler.
                    new DeviceDialog(mContext, deviceName, ipAddress, mHandler).show();
                }
            }
        });
        recycler.setAdapter(adapter);

        mMessageBroadcastReceiver = new MessageBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("SocketConnectionSuccess");
        // Registered with the application context, so onDestroy unregisters this same receiver
        // instance through CommonUtils.
        CommonUtils.registerLocalBroadcastReceiver(MyApp.getInstance(), mMessageBroadcastReceiver, filter);
    }

    /**
     * Handles only "SocketConnectionSuccess": records the connection in preferences, moves to
     * OperationalActivity and closes this screen.
     */
    class MessageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ToastUtil.showToast("连接成功");
            SharedPreUtils.getInstance().putBoolean("SocketConnect", true);
            startActivity(OperationalActivity.class);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any action runs.
        if (NoFastClickUtils.isFastClick())
            return;
        switch (v.getId()) {
            case R.id.ll_scan:
                Intent intent = new Intent(ScanActivity.this, CaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setShowbottomLayout(false);
                intent.putExtra("zxingConfig", config);
                // Request code 0 is what onActivityResult checks for scan results.
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_setting:
                startActivity(SettingActivity.class);
                break;
            case R.id.iv_add:
                final AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
                builder.setTitle("添加服务器")
                        .setMessage("请输入服务端二维码上面的ip地址");
                View view = View.inflate(ScanActivity.this, R.layout.activity_setting_ip, null);
                final EditText edit_ip = (EditText) view.findViewById(R.id.edit_ip);

                builder.setView(view)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String ipStr = edit_ip.getText().toString();
                                // The typed address is used only if it shares a segment with the
                                // phone's Wi-Fi address; unlike the scan path, no pin or name is
                                // stored here.
                                if (IpV4Util.checkSameSegmentByDefault(ipStr, CommonUtils.getWifiAddr())) {
                                    Intent intent = new Intent(getApplicationContext(), SocketService.class);
                                    intent.putExtra("intentIp", ipStr);
                                    intent.putExtra("intentPort", "63345");
                                    startService(intent);
                                } else {
                                    ToastUtil.showToast("请保持手机和电脑在同一局域网内");
                                }
                            }
                        })
                        .setNeutralButton("取消", null)
                        .create()
                        .show();

                break;
        }
    }

    /**
     * 解析扫码结果的参数，调用对应的方法进行处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 0) {
            if (data != null) {
                String content = data.getStringExtra("codedContent");
                Log.d(TAG, content);
                final String[] datas = content.split("%");
                // Fewer than three fields means the code is not from a server, so the
                // network-confirm dialog is shown.
                if (datas.length <= 2) {
                    dialog.show();
                } else {
                    if (datas.length > 5) {
                        if (IpV4Util.checkSameSegmentByDefault(datas[4], CommonUtils.getWifiAddr())) {
                            //连接
                            if (datas.length == 6) {
                                // Six fields mean no server name, so the empty-name keys are
                                // written, matching what onItemClick looks up.
                                SharedPreUtils.getInstance().putString("serverNameIsNullPinCode", datas[2]);
                                SharedPreUtils.getInstance().putString("", DateUtil.getDate());
                                SharedPreUtils.getInstance().putString("serverName", "");
                            } else {
                                SharedPreUtils.getInstance().putString(datas[6] + "PinCode", datas[2]);
                                SharedPreUtils.getInstance().putString(datas[6], DateUtil.getDate());
                                SharedPreUtils.getInstance().putString("serverName", datas[6]);
                            }

                            Intent intent = new Intent(getApplicationContext(), SocketService.class);
                            intent.putExtra("intentIp", datas[4]);
                            intent.putExtra("intentPort", datas[5]);
                            startService(intent);
                        } else {
                            start = true;
                            dialog.show();
                        }
                    } else {
                        // Three to five fields: datas[1] and datas[2] are the address and port
                        // handed to QuickScreenActivity instead of SocketService.
                        if (IpV4Util.checkSameSegmentByDefault(datas[1], CommonUtils.getWifiAddr())) {
                            //PC进入推送
                            Intent pcIntent = new Intent(getApplicationContext(), QuickScreenActivity.class);
                            pcIntent.putExtra("intentIp", datas[1]);
                            pcIntent.putExtra("intentPort", datas[2]);
                            startActivity(pcIntent);
                        } else {
                            start = true;
                            dialog.show();
                        }
                    }
                }

            } else {
                // A successful result with no data only shows a scan-failed toast.
                Toast.makeText(this, "扫描失败", Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Collects only those of the four permissions not yet granted and asks for them in one
     * request; nothing is requested when all are already held.
     */
    private void applyPermission() {
        List<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissions.size() > 0) {
            String[] params = new String[permissions.size()];
            permissions.toArray(params);
            ActivityCompat.requestPermissions(this, params, PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is inspected, and the branches only log; no state changes
        // here.
        if (requestCode == PERMISSION_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Camera Granted grantResult.size: " + grantResults.length);
            }
        } else {
            Log.e(TAG, "Request Camera permission failed");
            Log.e(TAG, "requestCode: " + requestCode + " grantResult size: " + grantResults.length);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases what init and setListener set up: the list, the receiver, the animation and the
        // UDP thread; "ScreenPushStatus" is also reset to false.
        super.onDestroy();
        if (recycler != null) {
            recycler.destroy();
            recycler = null;
        }
        CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getInstance(), mMessageBroadcastReceiver);
        stopAnimation();
        SharedPreUtils.getInstance().putBoolean("ScreenPushStatus", false);
        if (udpThread != null) {
            udpThread.close();
        }
    }
}
