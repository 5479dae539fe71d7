/*
 * Singleton controller for a screen-annotation overlay built from three floating windows found in
 * FloatWindow by tag, and built only if missing: a draggable tool button ("tool"), a fixed drawing
 * window shown in portrait ("brush") and one shown in landscape ("brush2"). The first init
 * inflates the layouts, builds the windows and wires every click listener; later calls only reshow
 * the tool button. Opening the brush hides the tool and shows the drawing window for the current
 * orientation, and closing it returns to the tool. The shared counters paintStatus and eraser
 * drive the set and clean buttons of both drawing windows, cycling through paint, the settings
 * popup, eraser and a no-drawing mode.
 */
package com.evrovex.screensync.demo.floatwindow;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.floatwindow.brush.GestureTrackView;
import com.evrovex.screensync.demo.floatwindow.brush.PaintSetPopupWindow;

/**
 * this class can control the operation of drawing
 */

public class FloatWindowInstance {

    private Context mContext;
    private IFloatWindow mFW_Brush;
    private IFloatWindow mFW_Brush2;
    private IFloatWindow mFW_Tool;
    private ImageView mButtonOpenBrush;
    private ImageView mButtonCloseBrush;
    private ImageView mButtonCloseBrush2;
    private ImageView mButtonSetBrush;
    private ImageView mButtonSetBrush2;
    private ImageView mButtonCleanBrush;
    private ImageView mButtonCleanBrush2;
    private GestureTrackView mGestureTrackView;
    private GestureTrackView mGestureTrackView2;
    /**
     * Clean-button phase shared by both drawing windows: 0 means the next clean press turns on the
     * eraser, 1 means it turns drawing off and clears the strokes.
     */
    private int eraser = 0;
    /**
     * Set-button phase shared by both drawing windows: 0 selects paint only, 1 selects paint and
     * opens the popup, 2 reopens the popup; each press moves 0→1, 1→2 or 2→1.
     */
    private int paintStatus = 0;

    private void startAnimation(ImageView imageView) {
        // Pulses the view's alpha between 0.9 and 1 over 10 seconds, reversing forever, so the
        // button gently breathes.
        AlphaAnimation animation = new AlphaAnimation(0.9f, 1f);
        if (imageView != null) {
            animation.setDuration(10000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            imageView.setAnimation(animation);
            animation.start();
        }
    }

    private static FloatWindowInstance instance;

    /**
     * The context is used only on the first call; later calls ignore it and just reshow the tool
     * button.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (FloatWindowInstance.class) {
                if (instance == null) {
                    instance = new FloatWindowInstance();
                    // initInternal runs inside the lock so a concurrent first caller cannot reach
                    // a half-wired instance through the else branch.
                    instance.initInternal(context);
                }
            }
        } else {
            instance.init();
        }
    }

    /**
     * Does nothing before the first init, because the instance and its windows do not exist yet.
     */
    public static void closePaint() {
        if (instance != null) {
            instance.close();
        }
    }

    private void init() {
        mFW_Tool.show();
        startAnimation(mButtonOpenBrush);
    }

    private void close() {
        // Hides all three windows, clears the portrait strokes and stops the button animations;
        // the windows stay registered, so a later init can show them again.
        mFW_Tool.hide();
        mFW_Brush.hide();
        mFW_Brush2.hide();
        mGestureTrackView.clean();
        mButtonOpenBrush.clearAnimation();
        mButtonCleanBrush.clearAnimation();
        mButtonCleanBrush2.clearAnimation();
    }

    public static void hiddenBrush() {
        if (instance != null) {
            instance.hiddenBrushDetail();
        }
    }

    private void hiddenBrushDetail() {
        // Resets the set button to its first phase, and setPaint below also resets eraser to 0, so
        // both drawing windows reopen in plain paint mode.
        paintStatus = 0;
        mFW_Brush2.hide();
        mFW_Brush.hide();
        setPaint(mGestureTrackView);
        setPaint(mGestureTrackView2);
        mFW_Tool.show();
    }

    private void initInternal(Context context) {

        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 启动/关闭画笔悬浮窗的布局
        View viewTool = inflater.inflate(R.layout.float_window_tool, null);
        mButtonOpenBrush = viewTool.findViewById(R.id.button_open_brush);

        //添加画笔悬浮窗
        View viewBrush = inflater.inflate(R.layout.float_window_brush, null);
        // Both drawing layouts reuse the same view ids, but each lookup searches only its own
        // inflated tree, so the two windows get separate views.
        mGestureTrackView = viewBrush.findViewById(R.id.gesture_track_view1);
        mButtonCloseBrush = viewBrush.findViewById(R.id.button_close_brush);
        mButtonSetBrush = viewBrush.findViewById(R.id.button_set_brush);
        mButtonCleanBrush = viewBrush.findViewById(R.id.button_clean_brush);

        View viewBrush2 = inflater.inflate(R.layout.float_window_brush2, null);
        mGestureTrackView2 = viewBrush2.findViewById(R.id.gesture_track_view1);
        mButtonCloseBrush2 = viewBrush2.findViewById(R.id.button_close_brush);
        mButtonSetBrush2 = viewBrush2.findViewById(R.id.button_set_brush);
        mButtonCleanBrush2 = viewBrush2.findViewById(R.id.button_clean_brush);

        //悬浮按钮动画
        startAnimation(mButtonOpenBrush);

        // 尺寸参照：0 为屏幕宽，1 为屏幕高；移动类型：2 可拖动，1 固定
        mFW_Tool = FloatWindow.get("tool");
        if (null == mFW_Tool) {
            // Builds the tool window and registers it under its tag; the lookup on the next line
            // gets the handle for the window just built.
            FloatWindow.with(mContext).setView(viewTool).setX(0, 0.8f).setY(1, 0.2f).setMoveType(MoveType.active).setTag("tool").build();
            mFW_Tool = FloatWindow.get("tool");
        }

        mFW_Brush = FloatWindow.get("brush");

        if (null == mFW_Brush) {
            // A fixed window sized to the full screen width and height.
            FloatWindow.with(mContext).setView(viewBrush).setWidth(0, 1f).setHeight(1, 1f).setMoveType(MoveType.inactive).setTag("brush").build();
            mFW_Brush = FloatWindow.get("brush");

            // Initial selection is set only when the window is newly built, so the set button
            // starts highlighted.
            mButtonSetBrush.setSelected(true);
            mButtonCleanBrush.setSelected(false);
        }

        mFW_Brush2 = FloatWindow.get("brush2");
        if (null == mFW_Brush2) {
            // Uses the reverse size references of brush; the open handler shows this window in
            // landscape.
            FloatWindow.with(mContext).setView(viewBrush2).setWidth(1, 1f).setHeight(0, 1f).setMoveType(MoveType.inactive).setTag("brush2").build();
            mFW_Brush2 = FloatWindow.get("brush2");

            mButtonSetBrush2.setSelected(true);
            mButtonCleanBrush2.setSelected(false);
        }

        mButtonOpenBrush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the tool first means that in an orientation other than portrait or
                // landscape neither drawing window appears and the tool stays hidden.
                mFW_Tool.hide();

                // Phase 1 means the first set press in a new session opens the settings popup at
                // once.
                paintStatus = 1;
                final int orientation = mContext.getResources().getConfiguration().orientation;
                mButtonOpenBrush.clearAnimation();
                switch (orientation) {
                    // 竖屏显示
                    case Configuration.ORIENTATION_PORTRAIT:
                        mFW_Brush.show();
                        startAnimation(mButtonCloseBrush);
                        mButtonSetBrush.setSelected(true);
                        mButtonCleanBrush.setSelected(false);
                        setPaint(mGestureTrackView);
                        // Clearing the previous strokes makes each opened session start blank.
                        mGestureTrackView.clean();
                        break;

                    // 横屏显示
                    case Configuration.ORIENTATION_LANDSCAPE:
                        mFW_Brush2.show();
                        startAnimation(mButtonCloseBrush2);
                        mButtonSetBrush2.setSelected(true);
                        mButtonCleanBrush2.setSelected(false);
                        setPaint(mGestureTrackView2);
                        mGestureTrackView2.clean();
                        break;
                    default:
                        break;
                }
            }
        });

        mButtonCloseBrush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonCloseBrush.clearAnimation();
                // Swaps the portrait drawing window back for the tool button and resets the
                // drawing view to paint mode for the next session.
                mFW_Brush.hide();
                setPaint(mGestureTrackView);
                mFW_Tool.show();
                startAnimation(mButtonOpenBrush);
            }
        });

        mButtonCloseBrush2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonCloseBrush2.clearAnimation();
                mFW_Brush2.hide();
                setPaint(mGestureTrackView2);
                mFW_Tool.show();
                startAnimation(mButtonOpenBrush);
            }
        });

        mButtonSetBrush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a session starts at 1, so the first press selects paint, opens the
                // popup and moves to 2; the next press reopens the popup and moves back to 1;
                // after a clean press (phase 0) a press only reselects paint.
                if (paintStatus == 0) {
                    mButtonSetBrush.setSelected(true);
                    mButtonCleanBrush.setSelected(false);
                    setPaint(mGestureTrackView);
                    paintStatus = 1;
                } else if (paintStatus == 1) {
                    mButtonSetBrush.setSelected(true);
                    mButtonCleanBrush.setSelected(false);
                    setPaint(mGestureTrackView);
                    // A new popup bound to the portrait drawing view is built on every press and
                    // anchored to the set button.
                    PaintSetPopupWindow paintSetPopupWindow = new PaintSetPopupWindow(mContext, mGestureTrackView);
                    paintSetPopupWindow.showPopupWindow(mButtonSetBrush);
                    paintStatus = 2;
                } else if (paintStatus == 2) {
                    mButtonSetBrush.setSelected(true);
                    mButtonCleanBrush.setSelected(false);
                    PaintSetPopupWindow paintSetPopupWindow = new PaintSetPopupWindow(mContext, mGestureTrackView);
                    paintSetPopupWindow.showPopupWindow(mButtonSetBrush);
                    paintStatus = 1;

                }
            }
        });

        mButtonSetBrush2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (paintStatus == 0) {
                    mButtonSetBrush2.setSelected(true);
                    mButtonCleanBrush2.setSelected(false);
                    setPaint(mGestureTrackView2);
                    paintStatus = 1;
                } else if (paintStatus == 1) {
                    mButtonSetBrush2.setSelected(true);
                    mButtonCleanBrush2.setSelected(false);
                    setPaint(mGestureTrackView2);
                    PaintSetPopupWindow paintSetPopupWindow = new PaintSetPopupWindow(mContext, mGestureTrackView2);
                    paintSetPopupWindow.showPopupWindow(mButtonSetBrush2);
                    paintStatus = 2;
                } else if (paintStatus == 2) {
                    mButtonSetBrush2.setSelected(true);
                    mButtonCleanBrush2.setSelected(false);
                    PaintSetPopupWindow paintSetPopupWindow = new PaintSetPopupWindow(mContext, mGestureTrackView2);
                    paintSetPopupWindow.showPopupWindow(mButtonSetBrush2);
                    paintStatus = 1;
                }
            }
        });

        mButtonCleanBrush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the set phase so the next set press only switches back to paint without
                // opening the popup.
                paintStatus = 0;
                mButtonSetBrush.setSelected(false);
                mButtonCleanBrush.setSelected(true);
                // First press switches to the eraser (eraser 0→1); the second turns drawing off
                // and wipes the canvas, and setNoFunction sets eraser back to 0, so a third press
                // is the eraser again.
                if (eraser == 0) {
                    eraser += 1;
                    mGestureTrackView.setType(GestureTrackView.ERASER);
                } else if (eraser == 1) {
                    setNoFunction(mGestureTrackView);
                    mGestureTrackView.clean();
                }
            }
        });

        mButtonCleanBrush2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paintStatus = 0;
                mButtonSetBrush2.setSelected(false);
                mButtonCleanBrush2.setSelected(true);
                // Same eraser cycle as the portrait window, using the same shared counter.
                if (eraser == 0) {
                    eraser += 1;
                    mGestureTrackView2.setType(GestureTrackView.ERASER);
                } else if (eraser == 1) {
                    setNoFunction(mGestureTrackView2);
                    mGestureTrackView2.clean();
                }
            }
        });

        // The tool button is the entry point once setup ends; the drawing windows stay hidden
        // until it is clicked.
        mFW_Tool.show();

    }

    //关闭绘制功能
    private void setNoFunction(GestureTrackView view) {
        // Resetting the counter makes the next clean press start again from the eraser step.
        eraser = 0;
        view.setType(GestureTrackView.NOFUNCTION);
    }

    //切换为画笔模式
    private void setPaint(GestureTrackView view) {
        // Entering paint mode also resets the clean cycle, so a later clean press turns on the
        // eraser first.
        eraser = 0;
        view.setType(GestureTrackView.PAINT);
    }

}
