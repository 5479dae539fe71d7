/*
 * Turns OkSocket connection events into local app broadcasts. On connect it starts heartbeats with
 * a PulseBean. On each read it takes the first two body bytes as a command head and looks them up
 * in CMD_RESPONSE. A match is broadcast under the mapped action with the sub-command bytes
 * attached, and it also feeds the pulse manager, as do 0xFF 0xFF heartbeat replies. An abnormal
 * drop triggers one immediate reconnect attempt, then a disconnection or reconnect broadcast
 * chosen by the exception.
 */
package com.evrovex.screensync.demo.socket;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.socket.bean.PulseBean;
import com.evrovex.screensync.demo.utils.ByteUtil;
import com.evrovex.screensync.demo.utils.CommonUtils;
import com.evrovex.screensync.demo.utils.SharedPreUtils;
import com.xuhao.didi.core.exceptions.ReadException;
import com.xuhao.didi.core.iocore.interfaces.IPulseSendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.action.SocketActionAdapter;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/* 描述：接收服务端返回消息并广播出去
 */
public class SocketAdapter extends SocketActionAdapter {

    /**
     * The same manager SocketService registered this adapter on. It is used to restart the
     * connection and to drive the heartbeat.
     */
    private IConnectionManager mManager;
    private Context mContext;
    private final String TAG = "SocketAdapter";

    public SocketAdapter(IConnectionManager connection) {
        super();
        this.mManager = connection;
        this.mContext = MyApp.getInstance();
    }

    @Override
    public void onSocketConnectionSuccess(ConnectionInfo info, String action) {
        super.onSocketConnectionSuccess(info, action);
        Log.d(TAG, "SOCKET_CONNECT_SUCCESS");
        CommonUtils.sendLocalBroadcast(mContext, SocketConstants.SOCKET_CONNECT_SUCCESS, null);
        // Heartbeats start only after a successful connection. The interval and the number of
        // allowed misses come from the options SocketService built.
        mManager.getPulseManager().setPulseSendable(new PulseBean()).pulse();
    }

    /**
     * Socket断开连接时的回调
     *
     * @param info  连接的基本信息，包括ip和端口号
     * @param e 异常（可能为空，需要判空）
     */
    @Override
    public void onSocketDisconnection(ConnectionInfo info, String action, Exception e) {
        // A non-null exception means an abnormal drop. The same ConnectionInfo is reinstated and
        // connect() is called once before anything is broadcast.
        if (e != null) {
            mManager.switchConnectionInfo(info);
            mManager.connect();
            // 断开有可能是网络问题，也有可能是对方无响应
            if (!mManager.isConnect()) {
                // A read failure whose message starts with java.net.SocketException is reported as
                // SOCKET_DISCONNECTION.
                if (e instanceof ReadException && e.getMessage().startsWith("java.net.SocketException")) {
                    CommonUtils.sendLocalBroadcast(mContext, SocketConstants.SOCKET_DISCONNECTION, null);
                    Log.e(TAG, " Send SOCKET_DISCONNECTION BroadCast");
                } else {
                    // The message "onDestory", or the end-of-stream text for a server-side close,
                    // also gives SOCKET_DISCONNECTION. Every other exception, including ones that
                    // are not ReadException, broadcasts SOCKET_RE_CONNECT.
                    if (e instanceof ReadException && (
                        (e.getMessage().equals("onDestory")) ||
                            (e.getMessage().startsWith(
                                "com.xuhao.didi.core.exceptions.ReadException: read head is wrong, this socket input stream is end of file read -1 ,that mean this socket is disconnected by server")))) {
                        Log.e(TAG, " Do nothing");
                        CommonUtils.sendLocalBroadcast(mContext, SocketConstants.SOCKET_DISCONNECTION, null);
                    } else {
                        //发广播重连
                        CommonUtils.sendLocalBroadcast(mContext, SocketConstants.SOCKET_RE_CONNECT, null);
                        Log.e(TAG, " Send SOCKET_RE_CONNECT BroadCast do reconnect");
                    }
                }
            }
            Log.e(TAG, "异常断开: " + e.getMessage());
        } else {
            // A null exception marks a normal close, so no retry is attempted before broadcasting.
            Log.e(TAG, "正常断开");
            CommonUtils.sendLocalBroadcast(mContext, SocketConstants.SOCKET_DISCONNECTION, null);
        }
        super.onSocketDisconnection(info,action,e);
    }

    /**
     * Socket连接失败的回调
     *
     * @param info  连接的基本信息，包括ip和端口号
     * @param action 此次动作的名称，在你触发连接/断开/发送的时候会给值
     * @param e 异常（可能为空，需要判空）
     */
    @Override
    public void onSocketConnectionFailed(ConnectionInfo info, String action, Exception e) {
        super.onSocketConnectionFailed(info, action, e);
        Log.e(TAG, "socket连接失败");
        // Failed connects are not retried here. Listeners get the same SOCKET_DISCONNECTION action
        // as for a lost link.
        CommonUtils.sendLocalBroadcast(mContext, SocketConstants.SOCKET_DISCONNECTION, null);
    }

    /**
     * 心跳包发送回调
     */
    @Override
    public void onPulseSend(ConnectionInfo info, IPulseSendable data) {
        super.onPulseSend(info, data);
    }

    /**
     * 读取Socket服务端反馈回调
     *
     * @param info  连接的基本信息，包括ip和端口号
     * @param action 此次动作的名称
     * @param data 读取到的OriginalData
     */
    @Override
    public void onSocketReadResponse(ConnectionInfo info, String action, OriginalData data) {
        super.onSocketReadResponse(info, action, data);
        //收到设备请求 设置标志位
        byte[] requestHead = Arrays.copyOfRange(data.getBodyBytes(), 0, 2);
        // 0x10 0x01 is also DEVICE_REGISTERED_RESPONSE, so such a packet both sets this preference
        // and is broadcast through CMD_RESPONSE below.
        if (requestHead != null && requestHead.length == 2 && requestHead[0] == 0x10 && requestHead[1] == 0x01) {
            SharedPreUtils.getInstance().putBoolean("received_device_request_times",true);
        }
        //收到其它响应数据后分发广播
        ByteArrayWrapper wrap = new ByteArrayWrapper(requestHead);
        // Heads are tested in order: mapped reply, then heartbeat reply, then DEVICE_UNREGISTERED.
        // Any other head is dropped without feeding the pulse manager.
        if (SocketAdapter.CMD_RESPONSE.containsKey(wrap)) {
            // The bytes from ByteUtil.getSubCmd reach receivers in the bundle under
            // RESPONSE_SUBCMD.
            byte[] cmdSub = ByteUtil.getSubCmd(data.getBodyBytes());
            Bundle bundle = new Bundle();
            bundle.putByteArray(SocketConstants.RESPONSE_SUBCMD,cmdSub);
            CommonUtils.sendLocalBroadcast(mContext, SocketAdapter.CMD_RESPONSE.get(wrap), bundle);

            //原JSON 转成 List 数组对象
            List<String> mlist = CommonUtils.extractMessage(new String(cmdSub));
            Log.e(" 测试444      " , CMD_RESPONSE.get(wrap)+ "   list 数组   "+ mlist.toString());


            //重置心跳计时器
            Log.e(TAG, "normal cmd feed()");
            // Ordinary replies feed the pulse as well, not just 0xFF 0xFF replies, so steady
            // traffic keeps the link from being counted as lost.
            mManager.getPulseManager().feed();
        }
        else if(wrap.equals(new ByteArrayWrapper(new byte[] {(byte) 0xFF,(byte) 0xFF}))) { //心跳包反馈
           mManager.getPulseManager().feed();
        }
        else if(wrap.equals(new ByteArrayWrapper(SocketConstants.DEVICE_UNREGISTERED))) { //服务端断开
            // 0x12 0x01 is not a CMD_RESPONSE key, so this branch is reachable. It only broadcasts
            // and does not close the socket itself.
            CommonUtils.sendLocalBroadcast(mContext, SocketConstants.SOCKET_DISCONNECTION, null);
        }
    }

    /**
     *  响应命令头与广播Action的对应表
     */
    public static HashMap<ByteArrayWrapper, String> CMD_RESPONSE = new HashMap<ByteArrayWrapper, String>(){
        {
            // Keys are two-byte heads wrapped in ByteArrayWrapper. The map is public, static and
            // mutable, so other code can add entries at runtime.
            put(new ByteArrayWrapper(SocketConstants.DEVICE_REGISTERED_RESPONSE), SocketConstants.RECEIVER_DEVICE_REGISTERED);
            put(new ByteArrayWrapper(SocketConstants.DEVICE_SEARCH_RESPONSE), SocketConstants.RECEIVER_DEVICE_SEARCH);
            put(new ByteArrayWrapper(SocketConstants.PROTOCOL_VERSION_RESPONSE), SocketConstants.RECEIVER_PROTOCOL_VERSION);
            put(new ByteArrayWrapper(SocketConstants.SHARE_SCREEN_RESPONSE), SocketConstants.RECEIVER_SHARE_SCREEN);
            put(new ByteArrayWrapper(SocketConstants.REMOTE_CONTROL_RESPONSE), SocketConstants.RECEIVER_REMOTE_CONTROL);
            put(new ByteArrayWrapper(SocketConstants.FILE_TRANSFER_RESPONSE), SocketConstants.RECEIVER_FILE_TRANSFER);
            // Keys on the request constant FILE_SWITCH, which holds the same 0x42 0x01 as
            // FILE_SWITCH_RESPONSE.
            put(new ByteArrayWrapper(SocketConstants.FILE_SWITCH), SocketConstants.RECEIVER_FILE_SWITCH);
            put(new ByteArrayWrapper(SocketConstants.SEND_FILE_RESPONSE), SocketConstants.RECEIVER_SEND_FILE);
            put(new ByteArrayWrapper(SocketConstants.PPT_PLAY_RESPONSE), SocketConstants.RECEIVER_PPT_PLAY);
            put(new ByteArrayWrapper(SocketConstants.PPT_PAGE_TURN_RESPONSE), SocketConstants.RECEIVER_PPT_PAGE_TURN);
            put(new ByteArrayWrapper(SocketConstants.PPT_STEP_RESPONSE), SocketConstants.RECEIVER_PPT_STEP);
            put(new ByteArrayWrapper(SocketConstants.PPT_STATUS_RESPONSE), SocketConstants.RECEIVER_PPT_STATUS);
            put(new ByteArrayWrapper(SocketConstants.PPT_STATUS_CHANGE_RESPONSE), SocketConstants.RECEIVER_PPT_STATUS_CHANGE);
            put(new ByteArrayWrapper(SocketConstants.PPT_THUMBNAILS_RESPONSE), SocketConstants.RECEIVER_PPT_THUMBNAILS);
            put(new ByteArrayWrapper(SocketConstants.DELETE_HANDWRITING_RESPONSE), SocketConstants.RECEIVER_DELETE_HANDWRITING);
            put(new ByteArrayWrapper(SocketConstants.MOBILE_BOOTH_RESPONSE), SocketConstants.RECEIVER_MOBILE_BOOTH);
            put(new ByteArrayWrapper(SocketConstants.WHITE_BOARD_RESPONSE), SocketConstants.RECEIVER_WHITE_BOARD);
            // Lookups match freshly wrapped heads against these keys, so equal bytes mean the same
            // key. WHITE_BOARD_RESPONSE also holds 0x70 0x01, so this later put replaces that
            // entry and such packets broadcast RECEIVER_WHITE_PAGE_TURN.
            put(new ByteArrayWrapper(SocketConstants.WHITE_PAGE_TURN_RESPONSE), SocketConstants.RECEIVER_WHITE_PAGE_TURN);
            put(new ByteArrayWrapper(SocketConstants.AUDIO_VIDEO_CURRENT_PROCESS), SocketConstants.RECEIVER_AUDIO_VIDEO_CURRENT_PROCESS);
            put(new ByteArrayWrapper(SocketConstants.SHARE_SCREEN_DIRECTION_RESPONSE), SocketConstants.RECEIVER_SHARE_SCREEN_DIRECTION);
        }
    };

}
