package com.evrovex.screensync.demo.doodle.view;

import android.graphics.Bitmap;

/**
 * 涂鸦状态监听器
 */

public interface IDoodleListener {

    /**
     * 初始化完毕
     *
     * @param doodle View
     */
    void onReady(IDoodle doodle);

    /**
     * 保存图像（该操作会比较耗时）
     *
     * @param doodle View
     * @param bitmap 图像
     * @param task   异步执行体，处理完后必须执行，否则界面不会关闭
     */
    void onSaved(IDoodle doodle, Bitmap bitmap, Runnable task);
}
