/*
 * A plain holder of the values a caller needs to convert phone coordinates to PC coordinates when
 * the thumbnail has side margins. It stores the x range the image covers, separate width and
 * height scale factors, and an integer x offset. No conversion or range check happens here; the
 * setters only store what they are given.
 */
package com.evrovex.screensync.demo.data;

/**
 * 缩略图左右留空时，手机坐标换算到PC坐标的参数
 */
public class PptThumbnailLeftRigitEmpty {
    private int xMin;
    private int xMax;
    private float widthScaling;
    private float heightScaling;
    private int pcXAdd;

    public int getxMin() {
        return xMin;
    }

    public void setxMin(int xMin) {
        this.xMin = xMin;
    }

    public int getxMax() {
        return xMax;
    }

    public void setxMax(int xMax) {
        this.xMax = xMax;
    }

    public float getWidthScaling() {
        return widthScaling;
    }

    public void setWidthScaling(float widthScaling) {
        this.widthScaling = widthScaling;
    }

    public float getHeightScaling() {
        return heightScaling;
    }

    public void setHeightScaling(float heightScaling) {
        this.heightScaling = heightScaling;
    }

    public int getPcXAdd() {
        return pcXAdd;
    }

    public void setPcXAdd(int pcXAdd) {
        this.pcXAdd = pcXAdd;
    }
}
