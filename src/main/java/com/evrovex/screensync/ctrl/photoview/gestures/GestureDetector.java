/*
 * Touch-detector contract: takes MotionEvents, reports to an OnGestureListener, and exposes
 * whether scaling or dragging is in progress.
 */
package com.evrovex.screensync.ctrl.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
    boolean onTouchEvent(MotionEvent ev);
    void setOnGestureListener(OnGestureListener listener);

    boolean isScaling();

    boolean isDragging();
}
