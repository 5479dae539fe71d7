/*
 * Keeps a static map from tag to window. with(context) starts a Builder, whose setters record
 * view, size, position, move type and tag. build() wraps the Builder in an IFloatWindowImpl and
 * stores it under that tag, where get(tag) finds it later. Sizes and offsets are given as
 * fractions of the screen width or height and converted to pixels when each setter runs.
 */
package com.evrovex.screensync.demo.floatwindow;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 悬浮窗登记表：每个悬浮窗按 tag 建一次，之后按 tag 取回
 */
public class FloatWindow {

    /**
     * Building again with the same tag replaces the earlier entry; get returns null for a tag that
     * was never built.
     */
    private static final Map<String, IFloatWindow> mFloatWindowMap = new HashMap<>();

    public static IFloatWindow get(String tag) {
        return mFloatWindowMap.get(tag);
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        Context mApplicationContext;
        View mView;
        int mWidth = WindowManager.LayoutParams.WRAP_CONTENT;
        int mHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        int gravity = Gravity.TOP | Gravity.START;
        int xOffset;
        int yOffset;
        int mMoveType = MoveType.inactive;
        String mTag;

        private Builder(Context context) {
            mApplicationContext = context;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        // screenType：0 为屏幕宽，1 为屏幕高
        public Builder setWidth(int screenType, float ratio) {
            mWidth = size(screenType, ratio);
            return this;
        }

        public Builder setHeight(int screenType, float ratio) {
            mHeight = size(screenType, ratio);
            return this;
        }

        public Builder setX(int screenType, float ratio) {
            xOffset = size(screenType, ratio);
            return this;
        }

        public Builder setY(int screenType, float ratio) {
            yOffset = size(screenType, ratio);
            return this;
        }

        public Builder setMoveType(int moveType) {
            mMoveType = moveType;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public void build() {
            mFloatWindowMap.put(mTag, new IFloatWindowImpl(this));
        }

        private int size(int screenType, float ratio) {
            DisplayMetrics metrics = mApplicationContext.getResources().getDisplayMetrics();
            // Any screenType other than 0 uses the height. Example: a 1080-pixel width with ratio
            // 0.25 gives 270; fractional results are truncated toward zero.
            return (int) ((screenType == 0 ? metrics.widthPixels : metrics.heightPixels) * ratio);
        }
    }
}
