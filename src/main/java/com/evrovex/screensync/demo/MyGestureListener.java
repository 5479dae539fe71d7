/*
 * Listener for android.view.GestureDetector in which every callback is a no-op: the boolean ones
 * return false, so no event is reported as consumed, and the void ones are empty.
 */
package com.evrovex.screensync.demo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    private Context mContext;

    public MyGestureListener(Context context) {
        mContext = context;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // With false here, GestureDetector.onTouchEvent reports ACTION_DOWN as unhandled; a view
        // that returns that result stops receiving the rest of the gesture.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

}
