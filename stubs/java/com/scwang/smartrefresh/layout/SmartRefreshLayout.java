/*
 * Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh), which no registry here serves:
 * wraps one scrolling view and asks for more rows when the user pulls up at its end (also when the
 * rows do not fill the screen). Pull-down refresh and the header/footer animations are left out.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private boolean enableLoadMore = true;
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    private float downY;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableRefresh(boolean enabled) {
    }

    @Override
    public void setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    @Override
    public void finishLoadMore() {
        loading = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && enableLoadMore && !loading
                && onLoadMoreListener != null && downY - ev.getY() > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && getChildCount() > 0 && !getChildAt(0).canScrollVertically(1)) {
            loading = true;
            onLoadMoreListener.onLoadMore(this);
        }
        return super.dispatchTouchEvent(ev);
    }
}
