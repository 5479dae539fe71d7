/*
 * Lets the owner switch swiping on and off. While it is off, both touch hooks return false, so the
 * pager neither handles nor steals any gesture.
 */
package com.evrovex.filemanager.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off; setCurrentItem still pages.
 */
public class CustomViewPager extends ViewPager {
    private boolean isPagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsPagingEnabled(boolean enabled) {
        isPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With paging off, false is returned before super runs, so the pager never scrolls from
        // touch.
        return isPagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here leaves the gesture to child views instead of the pager.
        return isPagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
