/*
 * A single static timestamp is shared by every caller, so a click on one control counts against a
 * click on any other.
 */
package com.evrovex.screensync.demo.utils;

/**
 * 防止快速重复点击
 */
public class NoFastClickUtils {
    private static final int MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime;

    /**
     * 距上次点击不足500毫秒返回true
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < MIN_CLICK_DELAY_TIME;
        // The time is updated even on a fast click, so taps every 400 ms keep returning true.
        lastClickTime = now;
        return fast;
    }
}
