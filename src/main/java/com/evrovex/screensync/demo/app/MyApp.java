/*
 * Keeps process-wide static state that is set up in onCreate: the application instance, the screen
 * size in pixels, two factors that scale touch coordinates to PC coordinates, an optional rect,
 * and a database session on screensync.db. The static getters return null, 0 or 1.0 until onCreate
 * runs. Other screens replace the scales and the rect through the setters.
 */
package com.evrovex.screensync.demo.app;

import android.app.Application;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.evrovex.screensync.demo.data.DaoMaster;
import com.evrovex.screensync.demo.data.DaoSession;
import com.evrovex.screensync.demo.utils.CommonUtils;

/**
 * 应用入口：全局Context、屏幕尺寸、触摸坐标到PC坐标的缩放比例和上传记录数据库
 */
public class MyApp extends Application {
    private static MyApp instance;
    private static DaoSession daoSession;
    private static int width;
    private static int height;
    private static float wScale = 1.0F;
    private static float hScale = 1.0F;
    private static RectF rect;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
        // 竖屏启动时的比例，即PPT助手横屏页面区（去掉60dp控制栏）到PC 1920x1080 的比例
        hScale = 1920.0F / (height - CommonUtils.dip2px(60));
        wScale = 1080.0F / width;
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "screensync.db");
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public static MyApp getInstance() {
        return instance;
    }

    public static DaoSession getDaoSession() {
        return daoSession;
    }

    public static float getDensity() {
        // Reads the density from resources on each call; instance must already have been set by
        // onCreate.
        return instance.getResources().getDisplayMetrics().density;
    }

    public static int getWidth() {
        return width;
    }

    public static void setWidth(int w) {
        width = w;
    }

    public static int getHeight() {
        return height;
    }

    public static void setHeight(int h) {
        height = h;
    }

    public static float getwScale() {
        return wScale;
    }

    public static void updatewScale(float scale) {
        wScale = scale;
    }

    public static float gethScale() {
        return hScale;
    }

    public static void updatehScale(float scale) {
        hScale = scale;
    }

    public static RectF getRect() {
        return rect;
    }

    public static void setRect(RectF r) {
        rect = r;
    }
}
