/*
 * Single-method contract for objects that take a MotionEvent and return a boolean.
 */
package com.evrovex.screensync.demo.doodle.view;

import android.view.MotionEvent;

/**
 * 触摸事件检测器
 */

public interface IDoodleTouchDetector {

    boolean onTouchEvent(MotionEvent event);
}
