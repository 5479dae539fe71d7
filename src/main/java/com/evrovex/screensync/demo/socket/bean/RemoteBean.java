/*
 * Builds remote-control and mouse/keyboard messages. The two MOUSE_KEYBOARD constructors share one
 * action-or-status, x, y layout and differ only in whether the first field is a String or an int.
 */
package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.socket.SocketConstants;

/**
 * 遥控器和鼠标键盘
 */
public class RemoteBean extends DefaultSendBean {

    public RemoteBean(String page) {
        cmd = SocketConstants.REMOTE_CONTROL;
        // The second field is always sent empty.
        subCmd = String.format("{%s}{}", page).getBytes();
    }

    public RemoteBean(String action, String x, String y) {
        cmd = SocketConstants.MOUSE_KEYBOARD;
        subCmd = String.format("{%s}{%s}{%s}", action, x, y).getBytes();
    }

    public RemoteBean(int status, String x, String y) {
        cmd = SocketConstants.MOUSE_KEYBOARD;
        subCmd = String.format("{%s}{%s}{%s}", status, x, y).getBytes();
    }
}
