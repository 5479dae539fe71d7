/*
 * Holds only a vertical range, with no scaling, and does no checks, so yMin may exceed yMax.
 */
package com.evrovex.screensync.demo.data;

/**
 * 缩略图上下留空时的纵向有效范围
 */
public class PptThumbnailTopBottomEmpty {
    private int yMin;
    private int yMax;

    public int getyMin() {
        return yMin;
    }

    public void setyMin(int yMin) {
        this.yMin = yMin;
    }

    public int getyMax() {
        return yMax;
    }

    public void setyMax(int yMax) {
        this.yMax = yMax;
    }
}
