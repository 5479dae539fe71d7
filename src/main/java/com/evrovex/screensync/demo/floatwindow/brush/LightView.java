/*
 * Draws a screen-sized dimmed backdrop with a centred tip text, and turns touch gestures into
 * scale and move values that it hands to a listener as strings. The constructor reads the real
 * display size before init() runs, because the backing bitmap and the text rectangle are both
 * sized from it. onTouchEvent sends multi-finger events to the scale detector and single-finger
 * events to the move detector. isScaled stops moves for the rest of a gesture once a second finger
 * has appeared. The two gesture listeners share mScaleFactor, so each move report also carries the
 * current zoom.
 */
package com.evrovex.screensync.demo.floatwindow.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.almeros.android.multitouch.MoveGestureDetector;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.app.MyApp;

public class LightView extends View {
    private static final String TAG = "LightView";

    private Canvas mCanvas;
    private Bitmap mBitmap;
    private Paint mPaint;
    private Path mPath;
    /**
     * Holds the real display size in pixels, including system bars; getRealSize fills it in the
     * constructor.
     */
    private Point mPoint = new Point();

    private ScaleGestureDetector mScaleDetector;
    private MoveGestureDetector mMoveDetector;

    private float mScaleFactor = 1.f;
    private float mFocusX = 0.f;
    private float mFocusY = 0.f;
    /**
     * Reset on each ACTION_DOWN and set as soon as two or more pointers are seen, so a gesture
     * that was ever a pinch stays a pinch.
     */
    boolean isScaled = false;
    private OnLightTouchListener onTouchListener;

    public LightView(Context context) {
        this(context, null);
    }

    public LightView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().
                getRealSize(mPoint);
        // Must come after getRealSize, since init() creates the bitmap from mPoint and a zero size
        // would make createBitmap fail.
        init();
        initListener();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.white));
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setTextSize(60);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mPath = new Path();

        // ARGB_8888 uses 4 bytes per pixel, so a 1080x2340 display needs about 10 MB for this
        // bitmap.
        mBitmap = Bitmap.createBitmap(mPoint.x, mPoint.y, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(getResources().getColor(R.color.blackLight));
    }

    private void initListener() {
        mScaleDetector = new ScaleGestureDetector(MyApp.getInstance(), new ScaleListener());
        mMoveDetector = new MoveGestureDetector(MyApp.getInstance(), new MoveListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isScaled = false;
        }

        // Example: two fingers pinch, then one lifts; the remaining finger is ignored because
        // isScaled stays true until the next ACTION_DOWN.
        if (event.getPointerCount() >= 2) {
            isScaled = true;
            mScaleDetector.onTouchEvent(event);
        } else if (!isScaled) {
            mMoveDetector.onTouchEvent(event);
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(mBitmap, 0, 0, null);
        canvas.drawPath(mPath, mPaint);

        RectF rect = new RectF(0, 0, mPoint.x, mPoint.y);
        String text = getResources().getString(R.string.light_tip);
        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        // Offset from the vertical centre to the text baseline; with top -56 and bottom 14 it
        // gives (14+56)/2-14 = 21, which centres the glyph box on rect.centerY().
        float baseLine = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
        float y = rect.centerY() + baseLine;
        canvas.drawText(text, rect.centerX(), y , mPaint);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Factors multiply, so the zoom accumulates over the whole gesture and across
            // gestures.
            mScaleFactor *= detector.getScaleFactor();

            // Clamped to the range 0.4 to 5.0; for example 4.5 times a step of 1.2 gives 5.4,
            // which becomes 5.0.
            mScaleFactor = Math.max(0.4f, Math.min(mScaleFactor, 5.0f));
            if (onTouchListener != null) {
                onTouchListener.onScale(mScaleFactor + "");
            }
            return true;
        }

    }

    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            PointF d = detector.getFocusDelta();

            // The finger delta in view pixels is multiplied by separate width and height factors
            // taken from MyApp before it is reported.
            float x = d.x * MyApp.getwScale();
            float y = d.y * MyApp.gethScale();

            mFocusX += x;
            mFocusY += y;

            if (onTouchListener != null) {
                // Reported as "x_y" plus the zoom, for example "12.5_-3.0" and "1.0".
                onTouchListener.onMove(x + "_" + y, mScaleFactor + "");
            }
            return true;
        }

    }

    public interface OnLightTouchListener {
        void onMove(String move, String scale);
        void onScale(String scale);
    }

    public void setTouchListener(OnLightTouchListener listener) {
        onTouchListener = listener;
    }

}
