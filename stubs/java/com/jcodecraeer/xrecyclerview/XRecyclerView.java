package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Stand-in for XRecyclerView (served by no registry): a RecyclerView on which a pull down from the
 * top of the list, farther than 80dp, calls the listener's onRefresh(); no load-more, no header view.
 */
public class XRecyclerView extends RecyclerView {
    private final ArrowRefreshHeader header = new ArrowRefreshHeader();
    private LoadingListener listener;
    private boolean pullRefreshEnabled = true;
    private boolean refreshing;
    private float downY = -1;

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = canScrollVertically(-1) ? -1 : e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP && downY >= 0) {
            if (pullRefreshEnabled && !refreshing && listener != null
                    && e.getY() - downY > 80 * getResources().getDisplayMetrics().density) {
                refreshing = true;
                listener.onRefresh();
            }
            downY = -1;
        }
        return super.dispatchTouchEvent(e);
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    /**
     * Ignored here. In the library this turns the load-more footer on or off.
     */
    public void setLoadingMoreEnabled(boolean enabled) {
    }

    public ArrowRefreshHeader getDefaultRefreshHeaderView() {
        return header;
    }

    /**
     * Ignored here. The library passes the style to its refresh header's progress indicator.
     */
    public void setRefreshProgressStyle(int style) {
    }

    public void setLoadingListener(LoadingListener listener) {
        this.listener = listener;
    }

    public void refreshComplete() {
        refreshing = false;
    }

    public void destroy() {
        listener = null;
    }

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }
}
