/*
 * Runs one UDP exchange on its own thread. In mode 1 it sends to the broadcast address and keeps
 * receiving until the socket is closed or fails. In any other mode it sends one frame to a single
 * address and waits up to three seconds for one reply. Each reply carrying the search-response
 * command sets freeFlag and is posted to the handler. close() may be called from another thread
 * and ends a blocking receive; run closes the socket on every exit.
 */
package com.evrovex.screensync.demo.socket.udp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.socket.SocketConstants;
import com.evrovex.screensync.demo.socket.bean.DefaultSendBean;
import com.evrovex.screensync.demo.socket.bean.DeviceBean;
import com.evrovex.screensync.demo.utils.ByteUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * UDP 搜索与配对，电脑端口 {@link #port}：
 * 模式1向局域网广播地址发送搜索（10 03），每台电脑回复 10 04 {名称}{TCP端口}，以 what 0 发出 "{名称}{TCP端口}{/ip}"；
 * 模式2向一台电脑发送配对码（10 02，同设备注册），电脑回复 10 04 {ip}{TCP端口}{配对码}（拒绝时为 {}{}{}），以 what 1 发出并附 "{/ip}"。
 */
public class UdpBroadThread extends Thread {
    private static final String TAG = "UdpBroadThread";
    private static final int TIME_OUT = 3000;
    /** 电脑的搜索与配对端口 */
    public static int port = Integer.parseInt(SocketConstants.PORT);

    private final Handler mHandler;
    private final int mMode;
    private final String mPinCode;
    private final String mIp;
    private DatagramSocket mSocket;
    private volatile boolean closed;
    /**
     * Written on this thread and read through getFreeFlag from others, hence volatile.
     */
    private volatile boolean freeFlag;

    public UdpBroadThread(Handler handler, int mode, String pinCode, String ip) {
        mHandler = handler;
        mMode = mode;
        mPinCode = pinCode;
        mIp = ip;
    }

    @Override
    public void run() {
        try {
            // The closed check and socket creation share a lock with close(). A close before the
            // socket exists stops the run, and a close after it closes this socket.
            synchronized (this) {
                if (closed) {
                    return;
                }
                mSocket = new DatagramSocket();
            }
            InetAddress to = mMode == 1 ? broadcastAddress() : InetAddress.getByName(mIp);
            if (to == null) {
                return;
            }
            byte[] frame = mMode == 1 ? new DefaultSendBean(SocketConstants.DEVICE_SEARCH, new byte[0]).parse() : new DeviceBean(mPinCode).parse();
            mSocket.setBroadcast(true);
            mSocket.send(new DatagramPacket(frame, frame.length, to, port));
            // Only pairing gets a timeout. A search blocks in receive until close() closes the
            // socket, which throws and ends the loop.
            if (mMode != 1) {
                mSocket.setSoTimeout(TIME_OUT);
            }
            do {
                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mSocket.receive(packet);
                // 去掉头部 "Odin" 和 2 字节长度，余下为命令、参数、校验
                byte[] body = Arrays.copyOfRange(buffer, 6, packet.getLength());
                if (Arrays.equals(Arrays.copyOf(body, 2), SocketConstants.DEVICE_SEARCH_RESPONSE)) {
                    freeFlag = true;
                    Message message = mHandler.obtainMessage(mMode == 1 ? 0 : 1);
                    // InetAddress.toString puts a slash before the address, so payload
                    // {name}{port} becomes {name}{port}{/a.b.c.d}.
                    message.obj = new String(ByteUtil.getSubCmd(body)) + "{" + packet.getAddress() + "}";
                    mHandler.sendMessage(message);
                }
            } while (mMode == 1);
        } catch (Exception e) {
            Log.e(TAG, "udp ended: " + e);
        } finally {
            close();
        }
    }

    /** 由 DHCP 信息算出的广播地址；没有连上 WiFi 时为 null */
    private static InetAddress broadcastAddress() throws Exception {
        DhcpInfo dhcp = ((WifiManager) MyApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        if (dhcp == null || dhcp.ipAddress == 0) {
            return null;
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // DhcpInfo keeps the first octet in the low byte, so byte k comes from bits 8k to
            // 8k+7.
            quads[k] = (byte) (broadcast >> (k * 8));
        }
        return InetAddress.getByAddress(quads);
    }

    /** 电脑已回复（未被占用） */
    public boolean getFreeFlag() {
        return freeFlag;
    }

    public synchronized void close() {
        closed = true;
        if (mSocket != null) {
            mSocket.close();
        }
    }
}
