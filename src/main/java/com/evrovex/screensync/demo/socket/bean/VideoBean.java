package com.evrovex.screensync.demo.socket.bean;

import com.evrovex.screensync.demo.socket.SocketConstants;

/**
 * Video playback commands for one source path.
 */
public class VideoBean extends DefaultSendBean {

    /**
     * 视频进度
     *
     * @param targetPath 片源路径
     * @param progress   进度
     */
    public VideoBean(String targetPath, String progress) {
        cmd = SocketConstants.VIDEO_PROGRESS;
        subCmd = String.format("{%s}{%s}", targetPath, progress).getBytes();
    }

    /**
     * 视频音量
     *
     * @param targetPath 视频地址
     * @param volume     音量
     */
    public VideoBean(String targetPath, int volume) {
        cmd = SocketConstants.VIDEO_VOLUME;
        // The volume is formatted as a decimal number, for example 50 gives {path}{50}.
        subCmd = String.format("{%s}{%s}", targetPath, volume).getBytes();
    }

    /**
     * 暂停/开始播放(播放中)
     * true pause
     * false play
     */
    public VideoBean(String targetPath, boolean isPause) {
        cmd = SocketConstants.VIDEO_SUSPEND;
        if (isPause) {
            // True sends Pause and false sends Continue.
            subCmd = String.format("{%s}{%s}", targetPath, "Pause").getBytes();
        } else {
            subCmd = String.format("{%s}{%s}", targetPath, "Continue").getBytes();
        }
    }

    /**
     * 播放视频
     *
     * @param targetPath 片源路径
     */
    public VideoBean(String targetPath) {
        cmd = SocketConstants.VIDEO_PLAY;
        subCmd = String.format("{%s}", targetPath).getBytes();
    }

    /**
     * 视频倍速播放
     *
     * @param targetPath 片源路径
     * @param multiple   倍速
     */
    public VideoBean(String targetPath, int multiple, boolean isPlaying) {
        cmd = SocketConstants.VIDEO_SPEED;
        // isPlaying is not sent; only the path and speed multiple go into the frame.
        subCmd = String.format("{%s}{%s}", targetPath, multiple).getBytes();
    }
}
