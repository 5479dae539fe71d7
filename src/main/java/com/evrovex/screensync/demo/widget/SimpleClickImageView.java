/*
 * Image button that dims to half opacity while pressed.
 */
package com.evrovex.screensync.demo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button that dims while pressed.
 */
public class SimpleClickImageView extends ImageView {

    public SimpleClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The View framework calls setPressed as a touch goes down and up, so the alpha follows
        // the press: 0.5 while held and 1 on release.
        setAlpha(pressed ? 0.5f : 1f);
    }
}
