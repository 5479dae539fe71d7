/*
 * Sends one quick-screen on or off frame over UDP to a given address and port. Only when turning
 * on does it wait, up to five seconds, for a single reply. A reply with the expected response
 * command has its parameter bytes put in a Bundle and sent as a local broadcast. A timeout or any
 * other exception is also reported by local broadcast, so callers learn the outcome only through
 * broadcasts.
 */
package com.evrovex.screensync.demo.socket.udp;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.socket.SocketConstants;
import com.evrovex.screensync.demo.socket.bean.DefaultSendBean;
import com.evrovex.screensync.demo.utils.ByteUtil;
import com.evrovex.screensync.demo.utils.CommonUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * 快速投屏：用 UDP 向电脑发送开/关同屏（21 01），开启时等待电脑的应答并以本地广播转给界面
 */
public class UdpQuickScreenThread extends Thread {
    private static final String TAG = "UdpQuickScreenThread";
    private static final int TIME_OUT = 5000;

    private Context mContext;
    private boolean mOpen;
    private String mIp;
    private int mPort;
    private int mRtspPort;

    public UdpQuickScreenThread(Context context, boolean open, String ip, int port, int rtspPort) {
        mContext = context;
        mOpen = open;
        mIp = ip;
        mPort = port;
        mRtspPort = rtspPort;
    }

    @Override
    public void run() {
        // The parameter text has three brace-wrapped fields: On or Off, this device's WiFi address
        // joined to the RTSP port with a colon, and the screen density.
        String subCmd = String.format("{%s}{%s}{%s}", mOpen ? "On" : "Off", CommonUtils.getWifiAddr() + ":" + mRtspPort, MyApp.getDensity());
        byte[] frame = new DefaultSendBean(SocketConstants.SHARE_SCREEN_QUICK, subCmd.getBytes()).parse();
        // try-with-resources closes the socket on every path, including the early return after an
        // off command.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(frame, frame.length, InetAddress.getByName(mIp), mPort));
            if (!mOpen) {
                return;
            }
            socket.setSoTimeout(TIME_OUT);
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // 去掉头部 "Odin" 和 2 字节长度，余下的与 TCP 通道的 body 相同：命令、参数、校验
            byte[] body = Arrays.copyOfRange(buffer, 6, packet.getLength());
            // A reply carrying any other command is dropped with no broadcast.
            if (Arrays.equals(Arrays.copyOf(body, 2), SocketConstants.SHARE_SCREEN_QUICK_RESPONSE)) {
                Bundle bundle = new Bundle();
                bundle.putByteArray(SocketConstants.RESPONSE_SUBCMD, ByteUtil.getSubCmd(body));
                CommonUtils.sendLocalBroadcast(mContext, SocketConstants.RECEIVER_SHARE_SCREEN_QUICK, bundle);
            }
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "quick screen timeout", e);
            CommonUtils.sendLocalBroadcast(mContext, SocketConstants.SOCKET_TIME_OUT, null);
        } catch (Exception e) {
            Log.e(TAG, "quick screen exception", e);
            CommonUtils.sendLocalBroadcast(mContext, SocketConstants.SOCKET_EXCEPTION, null);
        }
    }
}
