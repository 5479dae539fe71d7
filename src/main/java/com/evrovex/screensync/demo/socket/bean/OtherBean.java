/*
 * Builds a SCREENCAP toggle with On or Off and a URL, or a SPOTLIGHT status message.
 */
package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.socket.SocketConstants;

/**
 * 公共
 */
public class OtherBean extends DefaultSendBean {
    public OtherBean(boolean isOpen, String remoteUrl) {
        cmd = SocketConstants.SCREENCAP;
        if (isOpen) {
            subCmd = String.format("{%s}{%s}", "On", remoteUrl).getBytes();
        } else {
            subCmd = String.format("{%s}{%s}", "Off", remoteUrl).getBytes();
        }
    }

    /**
     * 聚光灯
     */
    public OtherBean(int status) {
        cmd = SocketConstants.SPOTLIGHT;
        // The status fills the first of four fields and leaves three empty, matching LightBean's
        // SPOTLIGHT layout. For example, status 1 gives {1}{}{}{}.
        subCmd = String.format("{%s}{}{}{}", status).getBytes();
    }
}
