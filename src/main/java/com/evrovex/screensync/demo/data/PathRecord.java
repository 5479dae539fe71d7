/*
 * Pairs a graphics Path with a points string; the two are set independently, and nothing here
 * keeps them in step.
 */
package com.evrovex.screensync.demo.data;

import android.graphics.Path;

/**
 * 一笔批注：绘制路径及发给PC的坐标串
 */
public class PathRecord {
    private Path path;
    private String points;

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }
}
