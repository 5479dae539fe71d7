/*
 * Builds two popup menus for brush settings. showPopupWindow offers a stroke-width seek bar and a
 * grid of 15 colours, saves each choice through PaintSharedPreferences, and on dismissal tells the
 * GestureTrackView to reload its settings. showPPTWindow offers the same colours plus a checkbox.
 * It saves the choice with SharedPreUtils and sends it in a "PPTColor" local broadcast.
 * mPopupWindow holds whichever popup was shown last, and dismiss() acts on it, so one of the show
 * methods must run before a selection can close anything.
 */
package com.evrovex.screensync.demo.floatwindow.brush;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.utils.CommonUtils;
import com.evrovex.screensync.demo.utils.SharedPreUtils;

public class PaintSetPopupWindow {
    private static final String TAG = "PaintSetPopupWindow";

    PopupWindow mPopupWindow;
    private Context mContext;
    /**
     * Fifteen packed ARGB ints, all with the alpha high bit set, which is why each one is
     * negative.
     */
    private int[] mColors = {-1762268, -1434013, -6543183, -10011721,
                    -11110404, -16728875, -16738424, -14312669,
                    -7617974, -5316, -108766, -8825529,
                    -10453621, -14606047, -657931};
    private int mStrokeWidth;
    private GestureTrackView mGestureTrackView;
    private boolean mIsPPt;

    public PaintSetPopupWindow(Context context, GestureTrackView trackView) {
        mContext = context;
        mGestureTrackView = trackView;

        // Read once, when the object is built; showPopupWindow puts it on the seek bar.
        mStrokeWidth = PaintSharedPreferences.getStrokeWidth(mContext);
    }

    public void showPopupWindow(View anchor) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.paint_set_popup_window, null);
        // The size is 330x180 dp and the offset moves the popup 130 dp left and 5 dp up from the
        // anchor's lower-left corner, all converted to pixels.
        mPopupWindow = new PopupWindow(view, dip2px(330), dip2px(180), true);
        mPopupWindow.showAsDropDown(anchor, -dip2px(130), -dip2px(5));
        // Runs on every close of this popup, whether caused by a width change, a colour pick or a
        // touch elsewhere. It is what makes the track view pick up the saved values.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mGestureTrackView.changeConfig();
            }
        });

        SeekBar seekBar = view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(TAG, "onProgressChanged: progress=" + progress + ", fromUser=" + fromUser);
                // A value below the minimum snaps back to it. setProgress fires this callback
                // again with 6, and that call stores the value, so 3 ends up as mStrokeWidth 6.
                if (progress < PaintSharedPreferences.DEFAULT_STROKE_WIDTH) {
                    // The animated setProgress overload exists only from API 24.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        seekBar.setProgress(PaintSharedPreferences.DEFAULT_STROKE_WIDTH, true);
                    } else {
                        seekBar.setProgress(PaintSharedPreferences.DEFAULT_STROKE_WIDTH);
                    }
                    return;
                }
                mStrokeWidth = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.i(TAG, "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(TAG, "onStopTrackingTouch");
                // Saved only when the finger lifts, not on every step. The dismiss then triggers
                // changeConfig through the dismiss listener.
                PaintSharedPreferences.saveStrokeWidth(mContext, mStrokeWidth);
                dismiss();
            }
        });

        // Called after the listener is attached, so onProgressChanged runs with fromUser false and
        // keeps mStrokeWidth in step with the bar.
        seekBar.setProgress(mStrokeWidth);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Five columns put the 15 colours in three rows; the PPT popup uses three columns, giving
        // five rows.
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 5));
        recyclerView.setAdapter(new ColorSelectAdapter(mContext, mColors, new ColorSelectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Log.i(TAG, "onItemClick: select color=" + mColors[position] + ", position=" + position);
                PaintSharedPreferences.saveColor(mContext, mColors[position]);
                dismiss();
            }
        }));

    }

    public void showPPTWindow(View anchor, boolean isPPt) {
        mIsPPt = isPPt;
        View view = LayoutInflater.from(mContext).inflate(R.layout.paint_set_popup_window_left, null);
        RelativeLayout relativeLayout = view.findViewById(R.id.light_rl);
        final CheckBox checkBox = view.findViewById(R.id.light_cb);
        // The light checkbox row is shown only when not in PPT mode.
        if (!mIsPPt) {
            relativeLayout.setVisibility(View.VISIBLE);
        } else {
            relativeLayout.setVisibility(View.GONE);
        }

        mPopupWindow = new PopupWindow(view, dip2px(160), dip2px(150), true);
        mPopupWindow.setOutsideTouchable(true);
        // Turns off the focus requested in the constructor, while setOutsideTouchable lets touches
        // outside reach the popup.
        mPopupWindow.setFocusable(false);
        mPopupWindow.showAsDropDown(anchor, -dip2px(150), -dip2px(100));

        // Restores the checkbox from the saved flag, which defaults to unchecked.
        boolean isChecked = SharedPreUtils.getInstance().getBoolean("PLAYER_LIGHT_CHECKED", false);
        if (isChecked){
            checkBox.setChecked(true);
        }else {
            checkBox.setChecked(false);
        }

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));
        recyclerView.setAdapter(new ColorSelectAdapter(mContext, mColors, new ColorSelectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Log.i(TAG, "onItemClick: select color=" + mColors[position] + ", position=" + position);

                Bundle bundle = new Bundle();
                // toHexString of a negative int always gives 8 digits, so substring(2) drops the
                // alpha pair; for example -1 becomes "ffffffff" and then "ffffff".
                String color = Integer.toHexString(mColors[position]);
                bundle.putString("color", color.substring(2));
                // The checkbox is read at the moment of the click; its state is saved both as a
                // boolean and as "1"/"0" and goes into the broadcast.
                if (checkBox.isChecked()){
                    bundle.putString("light","1");
                    SharedPreUtils.getInstance().putBoolean("PLAYER_LIGHT_CHECKED", true);
                    SharedPreUtils.getInstance().putString("PlayerLightColor","1");
                }else {
                    bundle.putString("light","0");
                    SharedPreUtils.getInstance().putBoolean("PLAYER_LIGHT_CHECKED", false);
                    SharedPreUtils.getInstance().putString("PlayerLightColor","0");
                }
                CommonUtils.sendLocalBroadcast(MyApp.getInstance(), "PPTColor", bundle);
                SharedPreUtils.getInstance().putString("PlayerColor",color.substring(2));
                dismiss();
            }
        }));
    }

    /**
     * Uses the popup created by the most recent show call; the isShowing check makes a second call
     * do nothing.
     */
    private void dismiss() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private int dip2px(float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel; for example 330 dp at density
        // 2.75 is 907.5 and becomes 908.
        return (int) (dpValue * scale + 0.5f);
    }
}
