package com.serenegiant.utils;

import android.os.Build;

/**
 * Stand-in for libcommon's com.serenegiant.utils.BuildCheck (not served by any registry here):
 * only the member the app calls.
 */
public final class BuildCheck {

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
