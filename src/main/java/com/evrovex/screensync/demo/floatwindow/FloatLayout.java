/*
 * Wraps a caller-supplied view in a FrameLayout and shows it as a floating overlay window through
 * WindowManager. setParameter copies size, gravity, offset and move type from a
 * FloatWindow.Builder and adds the content view, so it must run before init, which adds the window
 * with those params. init picks a window type from the API level and ROM, then adds the window
 * either at once or from a permission callback. With the active move type, the intercept step
 * detects a drag past touch slop and onTouchEvent then moves the whole window.
 */
package com.evrovex.screensync.demo.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 实现窗口悬浮容器
 */
class FloatLayout extends FrameLayout {
    private final Context mContext;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mLayoutParams;
    private final ViewGroup mViewGroup;
    /**
     * Touch slop in pixels: finger travel up to this distance still counts as a tap, not a drag.
     */
    private int mSlop;
    private int mMoveType;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, used to measure drag distance.
     */
    private int downX;
    private int downY;
    /**
     * Offset of the finger from the window origin at ACTION_DOWN, kept during a drag so the grab
     * point stays under the finger.
     */
    private int deltaX;
    private int deltaY;

    public FloatLayout(Context context) {
        this(context, null);
    }

    /**
     * Only format and flags are set here; the window type is assigned later by init or req, before
     * any addView.
     */
    public FloatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE keeps key input with the app below, and NOT_TOUCH_MODAL lets touches
        // outside the window pass to windows behind it.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mViewGroup = this;
        mSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
    }

    public void setParameter(FloatWindow.Builder builder) {
        mLayoutParams.width = builder.mWidth;
        mLayoutParams.height = builder.mHeight;
        mLayoutParams.gravity = builder.gravity;
        mLayoutParams.x = builder.xOffset;
        mLayoutParams.y = builder.yOffset;
        mMoveType = builder.mMoveType;

        // Each call adds one more child, so calling this twice stacks two content views.
        mViewGroup.addView(builder.mView);
    }

    //添加控件 并判断权限
    public void init() {

        // From API 25 (N_MR1) the overlay is always added through the permission request in req.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            req();
        } else if (Miui.rom()) {
            // On this ROM from API 23 the standard request is used; below 23 the ROM-specific
            // request runs with TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                req();
            } else {
                mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                Miui.req(mContext, new PermissionListener() {
                    @Override
                    public void onSuccess() {
                        mWindowManager.addView(mViewGroup, mLayoutParams);
                    }

                    @Override
                    public void onFail() {
                        LogUtil.e("overlay windows permission request fail");
                    }
                });
            }
        } else {
            // Below API 25 on other ROMs a TYPE_TOAST window is tried first; if adding it throws,
            // the code falls back to the permission request.
            try {
                mLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                mWindowManager.addView(mViewGroup, mLayoutParams);
            } catch (Exception e) {
                // A failed addView leaves the view unattached, and removing it would throw again.
                if (mViewGroup.getParent() != null) {
                    mWindowManager.removeView(mViewGroup);
                }
                LogUtil.e("overlay windows permission request fail");
                req();
            }
        }
    }

    /**
     * 权限申请
     */
    private void req() {
        // From API 26 (O) overlays must use TYPE_APPLICATION_OVERLAY; earlier levels use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        FloatActivity.request(mContext, new PermissionListener() {
            @Override
            public void onSuccess() {
                // The window is added only once permission succeeds; on failure nothing is
                // attached and the failure is only logged.
                mWindowManager.addView(mViewGroup, mLayoutParams);
            }

            @Override
            public void onFail() {
                LogUtil.e("overlay windows permission request fail");
            }
        });
    }

    //移除视图
    public void dismiss() {
        // Expects the window to have been added by init; before a successful add there is nothing
        // attached to remove.
        mWindowManager.removeView(mViewGroup);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 移动类型 2：可拖动
        if (mMoveType == MoveType.active) {

            // Only DOWN and MOVE are read here; other actions fall through to the default
            // interception.
            final int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) ev.getRawX();
                    downY = (int) ev.getRawY();
                    // Example: window x = 100 and a press at raw x = 130 give deltaX = 30.
                    deltaX = downX - mLayoutParams.x;
                    deltaY = downY - mLayoutParams.y;
                    break;

                case MotionEvent.ACTION_MOVE:
                    int curX = (int) ev.getRawX();
                    int curY = (int) ev.getRawY();

                    // These locals shadow the fields and measure total travel since DOWN, so the
                    // grab offset saved on DOWN stays intact.
                    int deltaX = curX - downX;
                    int deltaY = curY - downY;

                    // Returning true steals the gesture from the child once travel exceeds slop,
                    // and later MOVE events go to onTouchEvent; smaller moves still reach the
                    // child as taps.
                    if (Math.abs(deltaX) > mSlop || Math.abs(deltaY) > mSlop) {
                        return true;
                    }

                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMoveType == MoveType.active) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    // A press left of or above the window origin would give a negative offset;
                    // clamping to 0 pins the origin to the finger instead.
                    if (deltaX < 0) {
                        deltaX = 0;
                    }
                    if (deltaY < 0) {
                        deltaY = 0;
                    }
                    // Keeps the grab point under the finger: with deltaX = 30 and the finger at
                    // raw x = 250, the window x becomes 220.
                    mLayoutParams.x = (int) event.getRawX() - deltaX;
                    mLayoutParams.y = (int) event.getRawY() - deltaY;
                    mWindowManager.updateViewLayout(mViewGroup, mLayoutParams);
                    break;
            }
            // In the active move type every event is consumed, so this layout keeps getting the
            // whole drag stream.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
