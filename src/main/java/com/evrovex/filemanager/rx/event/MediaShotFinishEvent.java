/*
 * Empty marker event; VideoFragment reloads its video list whenever one is posted.
 */
package com.evrovex.filemanager.rx.event;

/**
 * 调用摄像头照相，拍摄视频完成需要更新view的Rx消息
 */
public class MediaShotFinishEvent {

    public MediaShotFinishEvent() {}
}
