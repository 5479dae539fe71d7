/*
 * Unlike OkSocket's adapter, there are no write-response or IO-thread start and shutdown
 * callbacks.
 */
package com.xuhao.didi.socket.client.sdk.client.action;

import com.xuhao.didi.core.iocore.interfaces.IPulseSendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;

/** Stand-in for OkSocket (not served by any registry): connection events, each a no-op until overridden. */
public abstract class SocketActionAdapter {
    public void onSocketConnectionSuccess(ConnectionInfo info, String action) {
    }

    public void onSocketConnectionFailed(ConnectionInfo info, String action, Exception e) {
    }

    public void onSocketDisconnection(ConnectionInfo info, String action, Exception e) {
    }

    public void onSocketReadResponse(ConnectionInfo info, String action, OriginalData data) {
    }

    public void onPulseSend(ConnectionInfo info, IPulseSendable data) {
    }
}
