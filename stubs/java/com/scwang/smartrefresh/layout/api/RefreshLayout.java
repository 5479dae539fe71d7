/*
 * Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh), which no registry here serves:
 * the layout as its load-more listener sees it.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    void setEnableLoadMore(boolean enabled);

    void finishLoadMore();
}
