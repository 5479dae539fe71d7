/*
 * Turns raw touch events into pinch, drag and fling callbacks on one listener. onTouchEvent first
 * passes each event to the platform ScaleGestureDetector, which calls back onScale during a pinch.
 * It then tracks the average finger position and reports drags once that point has moved past the
 * touch slop, but not while a pinch is in progress. A VelocityTracker lives from ACTION_DOWN until
 * up or cancel, and on lift it decides whether the drag ends in a fling. setOnGestureListener must
 * be called before events arrive, because every callback goes to that listener.
 */
package com.evrovex.screensync.ctrl.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Pinch, drag and fling from touch events: drags follow the mean point of the fingers down.
 */
public class ScaleDragDetector implements GestureDetector, ScaleGestureDetector.OnScaleGestureListener {

    private final ScaleGestureDetector scaleDetector;
    /**
     * Distance in pixels that the mean point must travel from its reference before a drag begins.
     */
    private final float touchSlop;
    /**
     * Fling threshold in pixels per second, compared on lift with the larger velocity component.
     */
    private final float minimumVelocity;
    private OnGestureListener listener;
    /**
     * Non-null only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; it is recycled and cleared
     * at the end of each gesture.
     */
    private VelocityTracker velocityTracker;
    /**
     * Reference mean point: the last point reported as a drag, or where it was reset when fingers
     * were added or removed.
     */
    private float lastX, lastY;
    private boolean dragging;

    public ScaleDragDetector(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        // A degenerate pinch can give a NaN or infinite factor; returning false skips the
        // listener, and the detector keeps measuring from its previous span.
        if (Float.isNaN(factor) || Float.isInfinite(factor)) return false;
        listener.onScale(factor, detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Accepting every pinch start means onScale is called throughout the pinch.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scale detector sees the event first, so isInProgress below already reflects this
        // event.
        scaleDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // On ACTION_POINTER_UP the lifting finger is still in the event, so its index is excluded.
        // Example: fingers at x 100 and 300 with the second lifting give a mean of 100, not 200.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
        float x = 0, y = 0;
        int count = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i == skip) continue;
            x += ev.getX(i);
            y += ev.getY(i);
            count++;
        }
        x /= count;
        y /= count;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                dragging = false;
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Adding or removing a finger shifts the mean point at once; resetting the
                // reference stops that jump from being reported as a drag.
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                // Once on, dragging stays on, so later small moves skip the slop check. Example:
                // with a slop of 16 px, a move of (10, 12) is about 15.6 px and starts no drag.
                if (!dragging) dragging = Math.hypot(dx, dy) >= touchSlop;
                if (dragging) {
                    // During a pinch the reference still advances, but no drag is sent for the
                    // pinching fingers.
                    if (!scaleDetector.isInProgress()) listener.onDrag(dx, dy);
                    lastX = x;
                    lastY = y;
                    if (velocityTracker != null) velocityTracker.addMovement(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    // The argument 1000 gives velocities in pixels per second, matching
                    // minimumVelocity.
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity(), vy = velocityTracker.getYVelocity();
                    if (Math.max(Math.abs(vx), Math.abs(vy)) >= minimumVelocity) {
                        listener.onFling(lastX, lastY, vx, vy);
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Both up and cancel reach this point: the tracker goes back to its pool and the
                // drag state is cleared before the next ACTION_DOWN.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                dragging = false;
                break;
        }
        return true;
    }

    @Override
    public void setOnGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isScaling() {
        return scaleDetector.isInProgress();
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }
}
