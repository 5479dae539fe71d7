/*
 * Shows a tabbed picker of presentation files and serves a file that the user picks. When a
 * "GetPPT" local broadcast arrives, it opens a server socket on the first free port in a small
 * range. It then sends the file's MD5, plus this device's Wi-Fi address and port, through the
 * socket service. Three tabs are PptChoiceFragment instances for fixed storage folders and the
 * fourth is an AllMainFragment. The single serverThread field is shared by the start path, the
 * close path and the receiver: each start closes the previous thread first, and a "PPT_Thumbnail"
 * broadcast or destroying the activity closes it.
 */
package com.evrovex.screensync.demo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.evrovex.filemanager.adapter.TabPagerAdapter;
import com.evrovex.filemanager.fragment.AllMainFragment;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.base.BaseActivity;
import com.evrovex.screensync.demo.socket.SocketConstants;
import com.evrovex.screensync.demo.socket.bean.PPTSendBean;
import com.evrovex.screensync.demo.socket.server.ServerThread;
import com.evrovex.screensync.demo.utils.CommonUtils;
import com.evrovex.screensync.demo.utils.FileUtils;
import com.evrovex.screensync.demo.utils.ToastUtil;
import com.evrovex.screensync.demo.widget.SimpleProgressDialog;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PptChoiceActivity extends BaseActivity {

    private static final String TAG = "PptChoice";
    private ViewPager pptViewPager;
    private List<String> mTitleList = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Taken from the socket service in service(); while it is null, the shorter ServerThread
     * constructor is used.
     */
    private IConnectionManager mManager = null;
    /**
     * Only one transfer thread is held at a time; it is replaced on every start and set to null on
     * close, so closing twice only logs an error.
     */
    private ServerThread serverThread;
    private SendPPTBroadcastReceiver mSendBroadcastReceiver;
    private SimpleProgressDialog progressDialog;

    /**
     * 根据端口号创建serverSocket
     */
    private int createThreadAndServerSocket(int port) {
        // A new ServerThread is built for every port attempt and stored in the field before its
        // socket is tried, so a failed attempt still leaves that object in serverThread; the
        // thread is not started here.
        if (mManager != null) {
            serverThread = new ServerThread(mContext, "", port, mManager);
        } else {
            serverThread = new ServerThread(mContext, "", port);
        }
        try {
            serverThread.createServerSocket();
        } catch (IOException e) {
            e.printStackTrace();
            // Returning -1 lets the caller's port loop move on to the next port.
            return -1;
        }
        return port;
    }

    /**
     * 文件传输线程
     *
     * @return 成功时的端口号，失败时为-1
     */
    private int startFileTransferThread() {
        //先关闭之前的线程
        if (serverThread != null) {
            serverThread.close();
            serverThread = null;
        }
        //传输线程，端口号为13433--13437
        int port;
        // Each port is tried in turn until one binds; if every attempt up to 13437 throws, the
        // loop exits with port 13438, which the check below turns into -1.
        for (port = SocketConstants.SERVER_PORT_PPT; port <= 13437; port++) {
            //创建ServerThread实例及serverSocket
            if (createThreadAndServerSocket(port) != -1) {
                break;
            }
        }
        if (port > 13437) {
            port = -1;
        }
        //如果文件传输线程开启成功，则开始执行
        if (port != -1) {
            // Started only after a socket bound, so the running thread is the one created for the
            // returned port.
            serverThread.start();
        }
        return port;
    }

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
        // socketService may not be set yet, in which case mManager stays null.
        if (socketService != null) {
            mManager = this.socketService.getManager();
        }
    }

    @Override
    protected void setContentView(Bundle bundle) {
        setContentView(R.layout.activity_ppt_choice);
    }

    @Override
    protected void findViewById() {
        TabLayout tlPptPath = findViewById(R.id.tl_ppt_path);
        pptViewPager = findViewById(R.id.vp_ppt_file);

        mTitleList.add(getResources().getString(R.string.download));
        mTitleList.add(getResources().getString(R.string.qq));
        mTitleList.add(getResources().getString(R.string.wechat));
        mTitleList.add(getResources().getString(R.string.more));

        // Paths are relative to external storage; PptChoiceFragment adds extra folders for the QQ
        // and WeChat paths.
        fragments.add(PptChoiceFragment.getInstance("/Download"));
        fragments.add(PptChoiceFragment.getInstance("/tencent/QQfile_recv"));
        fragments.add(PptChoiceFragment.getInstance("/tencent/micromsg/weixin"));
        fragments.add(new AllMainFragment());

        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), mTitleList, fragments);
        pptViewPager.setAdapter(pagerAdapter);
        pptViewPager.setCurrentItem(0);
        // A limit of 5 exceeds the four pages, so offscreen pages are kept instead of being torn
        // down as the user swipes.
        pptViewPager.setOffscreenPageLimit(5);
        tlPptPath.setupWithViewPager(pptViewPager);
        tlPptPath.setTabsFromPagerAdapter(pagerAdapter);
        pptViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tlPptPath));
        tlPptPath.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tapped tab switches pages without the scroll animation.
                pptViewPager.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    @Override
    protected void init() {
        super.init();
        progressDialog = new SimpleProgressDialog(mContext, getResources().getString(R.string.data_loading));
        mSendBroadcastReceiver = new SendPPTBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GetPPT");
        intentFilter.addAction("PPT_Thumbnail");
        // Registered against the application instance, so onDestroy unregisters through the same
        // MyApp instance.
        CommonUtils.registerLocalBroadcastReceiver(MyApp.getInstance(), mSendBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing here keeps the listening socket from staying open after the activity is gone.
        closeFileTransferThread();
        CommonUtils.unRegisterLocalBroadcastReceiver(MyApp.getInstance(), mSendBroadcastReceiver);
    }

    class SendPPTBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "GetPPT")) {
                //启动TCP的Socket监听，准备传输文件
                int port = startFileTransferThread();
                // On success, the message carries the chosen file's MD5, the target "All", and the
                // Wi-Fi address joined to the bound port with a colon.
                if (port != -1) {
                    progressDialog.show();
                    String pptPath = intent.getStringExtra("pptPath");
                    String md5 = FileUtils.getFileMD5(pptPath);
                    socketService.writeData(new PPTSendBean(md5, "All", CommonUtils.getWifiAddr() + ":" + port));
                } else {
                    // The last failed attempt still left a ServerThread in the field, so this
                    // closes and clears it before the port-in-use toast.
                    closeFileTransferThread();
                    ToastUtil.showToast(getResources().getString(R.string.port_used));
                }
            } else if (Objects.equals(intent.getAction(), "PPT_Thumbnail")) {
                // A thumbnail reply ends the transfer: the server is closed, the loading dialog is
                // hidden if shown, and the picker finishes.
                closeFileTransferThread();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                finish();
            }
        }
    }
}
