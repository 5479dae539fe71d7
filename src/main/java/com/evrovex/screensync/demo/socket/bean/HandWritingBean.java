package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.socket.SocketConstants;

/**
 * Handwriting annotation commands.
 */
public class HandWritingBean extends DefaultSendBean {

    /**
     * 增加手写批注
     *
     * @param targetPath 片源路径
     * @param page       页数
     * @param content    手写内容
     * @param scale      缩放大小
     * @param screenShot 截屏
     */
    public HandWritingBean(String targetPath, int page, String content, String scale, boolean screenShot) {
        cmd = SocketConstants.ADD_HANDWRITING;
        // The boolean is formatted as true or false, and the page as a decimal number.
        subCmd = String.format("{%s}{%s}{%s}{%s}{%s}", targetPath, page, content,
                scale, screenShot).getBytes();
    }

    /**
     * 删除手写批注
     *
     * @param targetPath 片源路径
     */
    public HandWritingBean(String targetPath) {
        cmd = SocketConstants.DELETE_HANDWRITING;
        subCmd = String.format("{%s}", targetPath).getBytes();
    }
}
