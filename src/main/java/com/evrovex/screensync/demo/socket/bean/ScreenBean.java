/*
 * Builds a SHARE_SCREEN toggle carrying On or Off, the remote path and the density read from MyApp
 * at construction, the same layout MobileBoothBean sends under its own command.
 */
package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.socket.SocketConstants;

public class ScreenBean extends DefaultSendBean {

    public ScreenBean(boolean isOpen, String remotePath) {
        if (isOpen) {
            subCmd = String.format("{%s}{%s}{%s}", "On", remotePath, MyApp.getDensity()).getBytes();
        } else {
            subCmd = String.format("{%s}{%s}{%s}", "Off", remotePath, MyApp.getDensity()).getBytes();
        }
        cmd = SocketConstants.SHARE_SCREEN;
    }
}
