/*
 * Holds a FloatLayout configured from the builder and tracks whether it is showing. The first
 * show() calls init() on the layout, and later calls switch its visibility between VISIBLE and
 * GONE.
 */
package com.evrovex.screensync.demo.floatwindow;

import android.view.View;

public class IFloatWindowImpl implements IFloatWindow {

    private FloatLayout mFloatLayout;

    private boolean isShow;

    /**
     * Stays true until the first show(). Until then hide() does nothing, because the layout has
     * not been initialised.
     */
    private boolean once =true;

    IFloatWindowImpl(FloatWindow.Builder parameter) {
        mFloatLayout = new FloatLayout(parameter.mApplicationContext);
        mFloatLayout.setParameter(parameter);
    }

    @Override
    public void show() {
        if (once){
            mFloatLayout.init();
            once = false;
        }else {
            if (isShow){
                return;
            }
            mFloatLayout.setVisibility(View.VISIBLE);
        }



        isShow = true;
    }

    @Override
    public void hide() {
        if (!once&&isShow){
            mFloatLayout.setVisibility(View.GONE);
            isShow = false;
        }

    }

    @Override
    public void dismiss() {
        // Leaves once false, so a later show() only makes the existing layout visible again and
        // does not call init().
        mFloatLayout.dismiss();
        isShow = false;
    }
}
