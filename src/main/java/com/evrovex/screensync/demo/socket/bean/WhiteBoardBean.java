/*
 * Builds whiteboard messages: an On or Off toggle carrying the remote path, or a page turn
 * carrying the page number.
 */
package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.socket.SocketConstants;

public class WhiteBoardBean extends DefaultSendBean {

    /**
     * 白板
     *
     * @param isOpen     是否开启
     * @param remotePath 片源路径
     */
    public WhiteBoardBean(boolean isOpen, String remotePath) {
        cmd = SocketConstants.WHITE_BOARD;
        if (isOpen) {
            // Only the first field changes between the two states, and the path is sent as given.
            subCmd = String.format("{%s}{%s}", "On", remotePath).getBytes();
        } else {
            subCmd = String.format("{%s}{%s}", "Off", remotePath).getBytes();
        }
    }

    /**
     * 白板翻页
     *
     * @param page 页数
     */
    public WhiteBoardBean(int page) {
        cmd = SocketConstants.WHITE_PAGE_TURN;
        // The page is formatted in decimal with no range check, so page 2 gives {2}.
        subCmd = String.format("{%s}", page).getBytes();
    }
}
