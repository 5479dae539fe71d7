package com.evrovex.screensync.ctrl.photoview.gestures;

/**
 * Interface definition for a callback to be invoked when a gesture has been detected.
 */
public interface OnGestureListener {

    /**
     * Deltas are the movement since the previous drag callback, not since the gesture began.
     */
    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);
}
