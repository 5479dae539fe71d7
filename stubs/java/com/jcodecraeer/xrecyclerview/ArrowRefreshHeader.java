package com.jcodecraeer.xrecyclerview;

/**
 * Stand-in for XRecyclerView's refresh header (served by no registry): the stand-in list draws no header.
 */
public class ArrowRefreshHeader {
    /**
     * Ignored here; XRecyclerView toggles its header's refresh-time line.
     */
    public void setRefreshTimeVisible(boolean visible) {
    }
}
