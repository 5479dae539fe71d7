/*
 * Builds presentation control messages, one command per constructor. Java picks the constructor by
 * argument types alone: a lone boolean steps, an int jumps to a page, no argument queries status,
 * and two or three Strings change mode or request a thumbnail range. Passing the wrong argument
 * types therefore sends a different command instead of failing.
 */
package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.socket.SocketConstants;

public class PPTSendBean extends DefaultSendBean {

    /**
     * 是否播放中了
     *
     * @param targetPath 片源路径
     * @param isPlay     播放状态
     * @param isHD       是否有色彩
     */
    public PPTSendBean(String targetPath, boolean isPlay, boolean isHD) {
        cmd = SocketConstants.PPT_PLAY;
        if (isPlay) {
            // isHD is formatted as true or false, so an HD play request reads {path}{On}{true}.
            subCmd = String.format("{%s}{%s}{%s}", targetPath, "On", isHD).getBytes();
        } else {
            subCmd = String.format("{%s}{%s}{%s}", targetPath, "Off", isHD).getBytes();
        }
    }

    /**
     * 根据页数跳到具体页
     */
    public PPTSendBean(int page) {
        cmd = SocketConstants.PPT_PAGE_TURN;
        // Page 3 gives {3}, with no range check.
        subCmd = String.format("{%s}", page).getBytes();
    }

    /**
     * @param isNext next:"next" previous:"last"
     */
    public PPTSendBean(boolean isNext) {
        cmd = SocketConstants.PPT_STEP;
        if (isNext) {
            // next and last are the only step values this class sends.
            subCmd = String.format("{%s}", "next").getBytes();
        } else {
            subCmd = String.format("{%s}", "last").getBytes();
        }
    }

    /**
     * 当前播放PPT状态
     */
    public PPTSendBean() {
        cmd = SocketConstants.PPT_STATUS;
        // The status query sends empty braces rather than an empty payload.
        subCmd = "{}".getBytes();
    }

    /**
     * 改变服务器 PPT 播放模式
     */
    public PPTSendBean(String targetPath, String mode) {
        cmd = SocketConstants.PPT_STATUS_CHANGE;
        subCmd = String.format("{%s}{%s}", targetPath, mode).getBytes();
    }

    /**
     * 获取页面缩略图
     *
     * @param targetPath 文件路径
     * @param startPage  起始页
     * @param endPage    结束页
     */
    public PPTSendBean(String targetPath, String startPage, String endPage) {
        cmd = SocketConstants.PPT_THUMBNAILS;
        // The page bounds are passed through as the given strings, without parsing.
        subCmd = String.format("{%s}{%s}{%s}", targetPath, startPage, endPage).getBytes();
    }
}
