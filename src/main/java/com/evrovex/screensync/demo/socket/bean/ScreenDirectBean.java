/*
 * Sends the screen direction as one braced field under SHARE_SCREEN_DIRECTION.
 */
package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.socket.SocketConstants;

public class ScreenDirectBean extends DefaultSendBean {
    /**
     * @param direction 屏幕方向
     */
    public ScreenDirectBean(String direction) {
        subCmd = String.format("{%s}", direction).getBytes();
        cmd = SocketConstants.SHARE_SCREEN_DIRECTION;
    }
}
