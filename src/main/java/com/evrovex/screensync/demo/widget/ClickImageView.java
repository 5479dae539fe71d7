package com.evrovex.screensync.demo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evrovex.screensync.demo.R;

/**
 * An image button with a checked and an unchecked look (told apart by the background colour).
 */
public class ClickImageView extends ImageView {
    private boolean check;

    public ClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sets the unchecked background at creation so the look matches check from the start.
        setCheck(false);
    }

    public void setCheck(boolean check) {
        this.check = check;
        setBackgroundResource(check ? R.color.click_image_checked : R.color.click_image_normal);
    }

    public boolean isCheck() {
        return check;
    }
}
