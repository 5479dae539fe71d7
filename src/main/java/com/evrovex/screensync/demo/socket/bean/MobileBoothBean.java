/*
 * Builds a MOBILE_BOOTH toggle whose payload is On or Off, the remote path and the app density.
 */
package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.socket.SocketConstants;

public class MobileBoothBean extends DefaultSendBean {
    public MobileBoothBean(boolean isOpen, String remotePath) {
        if (isOpen) {
            // The branches differ only in the first field, and the density is read from MyApp when
            // the bean is built.
            subCmd = String.format(
                    "{%s}{%s}{%s}", "On",
                    remotePath, MyApp.getDensity()).getBytes();
        } else {
            subCmd = String.format(
                    "{%s}{%s}{%s}", "Off",
                    remotePath, MyApp.getDensity()).getBytes();
        }
        cmd = SocketConstants.MOBILE_BOOTH;
    }
}
