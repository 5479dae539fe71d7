/*
 * Controls a floating window's visibility: show it, hide it, or dismiss it.
 */
package com.evrovex.screensync.demo.floatwindow;

/**
 * 浮动窗口管理器
 */
public interface IFloatWindow {

    void show();

    void hide();

    void dismiss();
}
