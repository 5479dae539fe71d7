/*
 * The library's listener also has onMoveBegin and onMoveEnd, while this one has only onMove. This
 * detector has no begin or end phase.
 */
package com.almeros.android.multitouch;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Replacement for android-gesture-detectors' MoveGestureDetector (served by no registry): reports
 * how far the focus (the mean of the pointers) moved since the last reported move.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);
    }

    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }
    }

    private final OnMoveGestureListener listener;
    private final PointF previous = new PointF();
    private final PointF delta = new PointF();

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        float x = 0, y = 0;
        int n = event.getPointerCount();
        for (int i = 0; i < n; i++) {
            x += event.getX(i) / n;
            y += event.getY(i) / n;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            delta.set(x - previous.x, y - previous.y);
            if (!listener.onMove(this)) return true;
        }
        previous.set(x, y);
        return true;
    }

    public PointF getFocusDelta() {
        return delta;
    }
}
