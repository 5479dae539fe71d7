/*
 * Runs a multicast search for peer devices. SendMSearchMessage holds a Wi-Fi multicast lock, sends
 * one M-SEARCH built by SSDPSearchMsg through an SSDPSocket, and collects the distinct reply texts
 * into listReceive until a reply repeats or the socket times out. The socket is closed and the
 * lock released on every path out of the search. The listener hears onChanged only when no
 * IOException occurred. getData fetches a URL through Volley and hands the body to a PeerDevice
 * once the response arrives.
 */
package com.evrovex.screensync.ssdp;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class DeviceManager {
    private static final String TAG = "Device";
    private Application appContext;
    private WifiManager.MulticastLock multicastLock;
    private List<PeerDevice> found = new ArrayList<>();
    /**
     * Distinct reply texts from the latest search. It also serves as the repeat check that ends
     * the receive loop.
     */
    private List<String> listReceive = new ArrayList<>();


    public DeviceManager(Application application) {
        appContext = application;
    }

    /**
     * 获取多播锁
     */
    private void acquireMultiLock() {
        WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        // Each call creates a new lock and overwrites the field, so releaseMultiLock lets go of
        // the lock from the latest acquire.
        multicastLock = wifi.createMulticastLock("multicastLock");
        // With reference counting, each acquire needs one matching release before the lock is
        // dropped. The finally block in SendMSearchMessage supplies that release.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
    }

    /**
     * 多播释放
     */
    private void releaseMultiLock() {
        // The field is null only before any search has acquired a lock, so there is nothing to
        // release then.
        if (multicastLock != null) {
            multicastLock.release();
        }
    }


    private void getData(final String url, final PeerDevice device) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley calls this on the main thread once the GET succeeds. On failure
                        // the device is left unchanged.
                        device.update(response);
                        Log.d(TAG, "URL: " + url + " get content:" + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "URL: " + url + " get content error!");
            }
        });
        stringRequest.setTag("DeviceSSDP description request");
        // A new request queue is built on each call from the application context, which outlives
        // any activity.
        Volley.newRequestQueue(appContext).add(stringRequest);
    }


    /**
     * Blocks the calling thread until a reply repeats or no reply comes for 6 s, so it must not run
     * on the main thread.
     */
    public void SendMSearchMessage(final StateChangeListener listener) {
        acquireMultiLock();
        SSDPSearchMsg searchMsg = new SSDPSearchMsg("ST:miivii");
        SSDPSocket ssdpSocket = null;
        // 发送多播
        try {
            ssdpSocket = new SSDPSocket();
            ssdpSocket.send(searchMsg.toString());
            Log.i(TAG, "要发送的消息为：" + searchMsg.toString());
            // Cleared before receiving so that replies from an earlier search can't end this one
            // early.
            listReceive.clear();
            // Ends when a reply text already seen arrives again, or when no reply comes for the
            // socket's timeout.
            while (true) {
                DatagramPacket datagramPacket;
                try {
                    datagramPacket = ssdpSocket.receive();
                } catch (SocketTimeoutException e) {
                    break;
                }
                // getData returns the whole 1024-byte buffer. trim drops the zero chars after the
                // reply as well as surrounding whitespace, so identical replies compare equal.
                String receiveData = new String(datagramPacket.getData()).trim();
                Log.e(TAG, "接收到的消息为：\n" + receiveData + "\n来源IP地址：" + datagramPacket.getAddress().toString().trim());
                // Two copies of the same reply text end the collection, even if other peers have
                // not answered yet.
                if (listReceive.contains(receiveData)) {
                    break;
                } else {
                    listReceive.add(receiveData);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The search failed, so the listener is not told of a change.
            return;
        } finally {
            if (ssdpSocket != null) {
                ssdpSocket.close();
            }
            // Because this runs in finally, the lock is released after a timeout, a repeat or an
            // IOException alike.
            releaseMultiLock();
        }
        // A null listener is allowed and simply gets no callback.
        if (listener != null) {
            listener.onChanged();
        }
    }

    public interface StateChangeListener {
        void onChanged();
    }
}
