package com.evrovex.screensync.demo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evrovex.screensync.demo.R;

/**
 * A tool button with three states, each with its own background colour: 0 off, 1 tool on,
 * 2 tool settings. Each click (setCheck) goes 0 → 1 → 2 → 0.
 */
public class ClickImageViewNew extends ImageView {
    private static final int[] STATE_COLORS = {R.color.click_image_normal, R.color.click_image_checked, R.color.click_image_setting};
    /**
     * Always 0, 1 or 2, because it indexes STATE_COLORS.
     */
    private int isDoodleCheck;

    public ClickImageViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        setState(0);
    }

    public void setCheck() {
        // Wraps from 2 back to 0.
        setState((isDoodleCheck + 1) % 3);
    }

    /**
     * setCheckTrue and setCheckFalse jump straight to 1 or 0, outside the cycle.
     */
    public void setCheckTrue() {
        setState(1);
    }

    public void setCheckFalse() {
        setState(0);
    }

    public int getIsDoodleCheck() {
        return isDoodleCheck;
    }

    private void setState(int state) {
        isDoodleCheck = state;
        setBackgroundResource(STATE_COLORS[state]);
    }
}
