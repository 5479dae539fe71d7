package com.xuhao.didi.socket.client.sdk.client.connection;

/** Stand-in for OkSocket (not served by any registry): the "no automatic reconnection" choice. */
public class NoneReconnect {
}
