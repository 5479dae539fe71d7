package com.xuhao.didi.socket.client.sdk;

import com.xuhao.didi.socket.client.impl.client.ConnectionManager;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

/** Stand-in for OkSocket (not served by any registry): entry point giving a connection manager for a server address. */
public class OkSocket {
    public static IConnectionManager open(ConnectionInfo info) {
        // A new manager on each call here; OkSocket hands back the one it holds for the same
        // address.
        return new ConnectionManager(info);
    }
}
