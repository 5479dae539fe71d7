/*
 * Unchecked exception that carries a ConnectionInfo in its public field redirectInfo for whoever
 * catches it.
 */
package com.evrovex.screensync.demo.socket;

import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;

public class RedirectException extends RuntimeException{
    public ConnectionInfo redirectInfo;

    public RedirectException(ConnectionInfo info) {
        this.redirectInfo = info;
    }
}
