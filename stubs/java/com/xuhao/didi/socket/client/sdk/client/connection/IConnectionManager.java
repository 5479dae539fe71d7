package com.xuhao.didi.socket.client.sdk.client.connection;

import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.socket.client.impl.client.PulseManager;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.OkSocketOptions;
import com.xuhao.didi.socket.client.sdk.client.action.SocketActionAdapter;

/** Stand-in for OkSocket (not served by any registry): one client connection and its events. */
public interface IConnectionManager {
    IConnectionManager option(OkSocketOptions options);

    void registerReceiver(SocketActionAdapter adapter);

    void unRegisterReceiver(SocketActionAdapter adapter);

    void connect();

    /**
     * OkSocket also offers disconnect(Exception), but this interface has only the argumentless
     * form.
     */
    void disconnect();

    boolean isConnect();

    void send(ISendable sendable);

    void switchConnectionInfo(ConnectionInfo info);

    PulseManager getPulseManager();
}
