/*
 * Static helpers that store the brush colour and stroke width as ints in one private preferences
 * file. Each getter returns its default when the key is absent or the context is null. Each setter
 * writes with commit(), so the value is stored before the popup that called it dismisses and
 * triggers a reload.
 */
package com.evrovex.screensync.demo.floatwindow.brush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Description : 画笔颜色，粗细配置
 */
class PaintSharedPreferences {
    private static final String FILE_NAME = "paint_config";
    private static final String COLOR = "color";
    private static final String STROKE_WIDTH = "stroke_width";

    /**
     * Opaque red in ARGB form.
     */
    private static final int DEFAULT_COLOR = 0xffff0000;
    /**
     * Package-visible so the settings popup can use it as the seek bar's lower bound.
     */
    static final int DEFAULT_STROKE_WIDTH = 6;

    static int getColor(Context context) {
        if (context == null) return DEFAULT_COLOR;
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getInt(COLOR, DEFAULT_COLOR);
    }

    static void saveColor(Context context, int color) {
        if (context == null) return;
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(COLOR, color);
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }

    static int getStrokeWidth(Context context) {
        if (context == null) return DEFAULT_STROKE_WIDTH;
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getInt(STROKE_WIDTH, DEFAULT_STROKE_WIDTH);
    }

    static void saveStrokeWidth(Context context, int width) {
        if (context == null) return;
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(STROKE_WIDTH, width);
        editor.commit();
    }

}
