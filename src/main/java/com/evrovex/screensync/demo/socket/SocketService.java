/*
 * Android Service that owns the OkSocket connection. Each start Intent with an IP and port closes
 * any previous connection and builds a new manager. That manager has 2-second heartbeats, no
 * automatic reconnection and a reader protocol with a 6-byte header. The service then registers a
 * fresh SocketAdapter on the manager and connects. Bound clients reach the service through
 * SocketBinder and send through writeData.
 */
package com.evrovex.screensync.demo.socket;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evrovex.screensync.demo.utils.ByteUtil;
import com.evrovex.screensync.demo.utils.SharedPreUtils;
import com.evrovex.screensync.demo.utils.ToastUtil;
import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.core.protocol.IReaderProtocol;
import com.xuhao.didi.socket.client.sdk.OkSocket;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.OkSocketOptions;
import com.xuhao.didi.socket.client.sdk.client.action.SocketActionAdapter;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;
import com.xuhao.didi.socket.client.sdk.client.connection.NoneReconnect;

import java.nio.ByteOrder;

public class SocketService extends Service implements SocketAidlInterface{

    /**
     * Null until the first start with a valid IP and port; writeData and disconnecting check for
     * that.
     */
    private IConnectionManager mManager;
    private ConnectionInfo mInfo;
    /**
     * Kept so that disconnecting() can unregister it before a new adapter is created.
     */
    private SocketActionAdapter adapter;
    private static final String TAG = "SocketService" ;

    public SocketService(){

    };

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        if (intent != null) {
                String ip = intent.getStringExtra(SocketConstants.INTENT_IP);
                String port = intent.getStringExtra(SocketConstants.INTENT_PORT);
                // Both values are saved before validation, so an empty or missing value is still
                // written.
                SharedPreUtils.getInstance().putString(SocketConstants.INTENT_IP,ip);
                SharedPreUtils.getInstance().putString("PinCode", port);
                // Validation runs before disconnecting(), so a bad Intent leaves the current
                // connection untouched. The 0 returned here is START_STICKY_COMPATIBILITY, not the
                // superclass result.
                if (port == null || port.length() == 0 || ip == null || ip.length() == 0) {
                    ToastUtil.showToast("IP Or Port Is Empty");
                    return 0;
                }
                // 连接
                disconnecting();
                // A non-numeric port throws NumberFormatException here, after the previous
                // connection has already been closed.
                int intport = Integer.valueOf(port);
                mInfo = new ConnectionInfo(ip, intport);
                // initManager() reads mInfo, so the ConnectionInfo must be set first.
                initManager();
                adapter = new SocketAdapter(mManager);
                // Registered before connect() so that the adapter receives the success or failure
                // callback of this attempt.
                mManager.registerReceiver(adapter);
                mManager.connect();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        // Each bind returns a new binder that hands out this instance directly, so it only works
        // for callers in the same process.
        return new SocketBinder();
    }
    /**
     * Returns null before the first valid start.
     */
    public IConnectionManager getManager() {
        return mManager;
    }

    private void initManager(){
        /*
         *配置OkSocket的各种参数 包括心跳和自定义协议解析器
         */
        /*
         * 每隔2秒进行一次心跳
         */
        long pulseFrequency = 2000;
        /*
         * 设置检测次数
         */
        int pulseFeedLoseTimes = 4;
        int connectTimeoutSecond = 10;
        // NoneReconnect leaves recovery to SocketAdapter. It retries once on an abnormal drop and
        // otherwise broadcasts SOCKET_DISCONNECTION or SOCKET_RE_CONNECT.
        OkSocketOptions.Builder builder = new OkSocketOptions.Builder()
                /*
                 * 不自动重连
                 */
                .setReconnectionManager(new NoneReconnect())
                // 心跳丢失次数
                .setPulseFeedLoseTimes(pulseFeedLoseTimes)
                /*
                 * 心跳频率
                 */
                .setPulseFrequency(pulseFrequency)
                /*
                 * 连接超时时间
                 */
                .setConnectTimeoutSecond(connectTimeoutSecond)
                /*
                 * 设置自定义协议解析
                 * （请严格按照自己解析器协议设计 规范：注意readerProtocol中header数据与心跳必须一致 防止被当做脏数据不回对socket进行流读取操作导致异常）
                 */
                .setReaderProtocol(new IReaderProtocol() {
                    @Override
                    public int getHeaderLength() {
                        /*
                         * 返回自定义包头长度 你的包头中应该有一个描述包长度的字段
                         * 以便OkSocket在读取数据时获取到相应的body长度
                         */
                        return 6;
                    }

                    @Override
                    public int getBodyLength(byte[] header, ByteOrder byteOrder) {
                        // A null header, or one shorter than 6 bytes, gives a body length of 0.
                        // The byteOrder argument is not used.
                        if (header != null) {
                            if (header.length < getHeaderLength()) {
                                //nothing
                            } else {
                                // 包头第4字节起为整包长度，减去包头长度即为body长度
                                int readPacketLen = ByteUtil.bytesToInt(header, 4);
                                // Worked example: a packet length of 20 gives a 14-byte body, and
                                // 6 gives 0. Lengths below 6 would go negative, so they return 0.
                                if (readPacketLen < getHeaderLength()) {
                                    return 0;
                                }
                                return readPacketLen - getHeaderLength();
                            }
                        }
                        return 0;
                    }
                });
        //配置Socket参数到连接管理器
        mManager = OkSocket.open(mInfo).option(builder.build());
    }

    public class SocketBinder extends Binder {
        /**
         * 获取service服务
         * @return
         */
        public SocketService getService(){
            return SocketService.this;
        }
    }
    @Override
    public void writeData(ISendable request) {
        if (mManager == null ) {
            return;
        }

        // While disconnected the request is neither sent nor queued; only checkConnect() runs.
        if (!mManager.isConnect()){
            checkConnect();
        } else {
            mManager.send(request);
        }
    }



    @Override
    public void checkConnect() {
        Log.e(" socketservice" ,  "  checkconnect ");
    }

    @Override
    public void disconnecting() {
        if (mManager == null ) {
            return;
        }

        // mManager is not cleared, so getManager() still returns the closed manager until the next
        // valid start replaces it.
        mManager.disconnect();
        mManager.unRegisterReceiver(adapter);
        if(adapter != null) {
            adapter = null;
        }
        Log.e(" socketservice" ,  "  disconnecting ");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        disconnecting();
        super.onDestroy();
    }
}
