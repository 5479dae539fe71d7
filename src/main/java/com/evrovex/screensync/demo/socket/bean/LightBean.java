/*
 * Sends a SPOTLIGHT command with width, height, x and y, each wrapped in braces in that order.
 */
package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.socket.SocketConstants;

public class LightBean extends DefaultSendBean {
    public LightBean(String width, String height, String x, String y) {
        cmd = SocketConstants.SPOTLIGHT;
        subCmd = String.format("{%s}{%s}{%s}{%s}", width, height, x, y).getBytes();
    }
}
