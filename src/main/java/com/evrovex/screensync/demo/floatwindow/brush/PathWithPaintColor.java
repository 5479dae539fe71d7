/*
 * A mutable holder that pairs a Path with the colour and width used to draw it, so a stroke
 * carries its own settings apart from the current brush.
 */
package com.evrovex.screensync.demo.floatwindow.brush;

import android.graphics.Path;

/**
 * Description : Path和颜色粗细的结合体
 * PackageName : com.evrovex.screensync.demo.floatwindow.brush
 */
public class PathWithPaintColor {
    private int color;
    private Path mPath;
    /**
     * A float here, while the saved stroke width is an int.
     */
    private float paintWidth;

    public PathWithPaintColor(float paintWidth, int color, Path mPath) {
        this.paintWidth = paintWidth;
        this.color = color;
        // The Path is kept by reference, so later edits to the caller's Path show up here.
        this.mPath = mPath;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setmPath(Path mPath) {
        this.mPath = mPath;
    }

    public int getColor() {
        return color;
    }

    public Path getmPath() {
        return mPath;
    }

    public float getPaintWidth() {
        return paintWidth;
    }

    public void setPaintWidth(float paintWidth) {
        this.paintWidth = paintWidth;
    }
}
