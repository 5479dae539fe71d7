/*
 * Drawing view with two working modes. Paint mode keeps every finished stroke with its width and
 * colour and bakes it into an off-screen bitmap. Eraser mode removes whole strokes that the eraser
 * trail touches. onDraw shows the bitmap plus the stroke in progress. One Paint is shared by live
 * drawing, baking, erasing and redrawing, so each step sets the width, colour or transfer mode it
 * needs before use, and NOFUNCTION consumes all touches without drawing.
 */
package com.evrovex.screensync.demo.floatwindow.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class GestureTrackView extends View {

    public static final int PAINT = 0;
    public static final int ERASER = 1;
    public static final int NOFUNCTION = 2;
    private static final String TAG = "GestureTrackView";

    private Path mPath;
    private Paint mPaint;
    private PathWithPaintColor mPathWithColor;
    private List<PathWithPaintColor> mPathWithColorList;

    private float mPreX;
    private float mPreY;

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private List<PathWithPaintColor> mEraserWithColorList;

    private int mType;
    private Point mPoint = new Point();

    public GestureTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(mPoint);
        init();
    }

    public void setType(int type) {
        // ERASER only turns the live trail transparent. The CLEAR transfer mode is applied inside
        // cleanPath, and PAINT removes it again.
        mType = type;
        if (type == PAINT) {
            mPaint.setColor(PaintSharedPreferences.getColor(getContext()));
            mPaint.setStrokeWidth(PaintSharedPreferences.getStrokeWidth(getContext()));
            mPaint.setXfermode(null);
        } else if (type == ERASER) {
            mPaint.setColor(Color.TRANSPARENT);
        }
    }

    public GestureTrackView(Context context) {
        this(context,null);
    }

    public GestureTrackView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);//设置抗锯齿
        mPaint.setDither(true);//防抖动
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(PaintSharedPreferences.getStrokeWidth(getContext()));
        mPaint.setColor(PaintSharedPreferences.getColor(getContext()));
        mPaint.setStrokeJoin(Paint.Join.ROUND);//设置转角是圆角模式
        mPaint.setStrokeCap(Paint.Cap.ROUND);  //设置笔尖为圆形

        mPath = new Path();
        mPathWithColorList = new ArrayList<>();

        mEraserWithColorList = new ArrayList<>();

        // Both sides use the display's longer side, so the square bitmap covers the view in either
        // orientation.
        mBitmap = Bitmap.createBitmap(Math.max(mPoint.x, mPoint.y), Math.max(mPoint.x, mPoint.y), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.TRANSPARENT);
    }

    public void changeConfig() {
        mPaint.setStrokeWidth(PaintSharedPreferences.getStrokeWidth(getContext()));
        mPaint.setColor(PaintSharedPreferences.getColor(getContext()));
    }

    public void clean() {
        // Rebuilds the paint, both lists and the bitmap, so every stored stroke is dropped. mType
        // is kept.
        init();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mType == NOFUNCTION) {   //无功能模式下屏蔽掉所有触屏事件
            return true;
        }
        int touchx = (int)event.getX();
        int touchy = (int)event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mType == PAINT || mType == NOFUNCTION) {
                    // A fresh Path per gesture means a stroke already stored is never extended by
                    // later touches.
                    mPath = new Path();
                    mPath.moveTo(touchx, touchy);
                    mPreX = touchx;
                    mPreY = touchy;
                } else {
                    mPath = new Path();
                    mPath.moveTo(touchx, touchy);
                    mPreX = touchx;
                    mPreY = touchy;
                    // Erasing runs on down, on every move and on up, so strokes vanish while the
                    // finger is still moving.
                    cleanPath();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mType == PAINT || mType == NOFUNCTION) {
                    // Midpoint smoothing: with previous (10,10) and touch (20,30), a curve is
                    // added with control (10,10) ending at (15,20).
                    mPath.quadTo(mPreX, mPreY, (mPreX + touchx) / 2, (mPreY + touchy) / 2);
                    mPreX = touchx;
                    mPreY = touchy;
                    invalidate();
                } else {
                    mPath.quadTo(mPreX, mPreY, (mPreX + touchx) / 2, (mPreY + touchy) / 2);
                    mPreX = touchx;
                    mPreY = touchy;
                    invalidate();
                    cleanPath();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mType == PAINT) {
                    //保存到列表中
                    mPathWithColor = new PathWithPaintColor(mPaint.getStrokeWidth(), mPaint.getColor(), mPath);
                    mPathWithColorList.add(mPathWithColor);
                    mCanvas.drawPath(mPath, mPaint);
                } else {
                    cleanPath();
                }
                break;
        }
        return true;
    }

    /**
     * 绘制画笔涂鸦的路径
     */
    private void drawPath() {

        // Leaves the paint set to the last stroke's width and colour. Callers reset what they need
        // afterwards.
        for (PathWithPaintColor p : mPathWithColorList) {
            mPaint.setStrokeWidth(p.getPaintWidth());
            mPaint.setColor(p.getColor());
            mCanvas.drawPath(p.getmPath(), mPaint);
        }
    }

    private void cleanPath() {
        // Makes the eraser trail's outline one pixel wider than the configured brush.
        mPaint.setStrokeWidth(PaintSharedPreferences.getStrokeWidth(getContext()) + 1);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        for (PathWithPaintColor p : mPathWithColorList) {
            Path pa =new Path();
            // Keeps only the area shared by the outlines the eraser trail and the stroke are drawn
            // with; a non-empty result means they touch, even for a straight stroke with no area.
            mPaint.getFillPath(mPath, pa);
            // Copy of the eraser paint carrying the stored stroke's width, so its outline matches
            // how that stroke was drawn.
            Paint strokePaint = new Paint(mPaint);
            strokePaint.setStrokeWidth(p.getPaintWidth());
            Path stroke = new Path();
            strokePaint.getFillPath(p.getmPath(), stroke);
            pa.op(stroke, Path.Op.INTERSECT);
            if (!pa.isEmpty()) {
                // Matches are collected first and removed in a second loop, because a list cannot
                // be modified while a for-each loop is iterating over it.
                mEraserWithColorList.add(p);
            }
        }
        for (PathWithPaintColor p : mEraserWithColorList) {
            // CLEAR turns every covered pixel transparent, one pixel wider than the stroke to take
            // its edges too. This also clears pixels of other strokes it crosses.
            mPaint.setStrokeWidth(p.getPaintWidth() + 1);
            mCanvas.drawPath(p.getmPath(), mPaint);
            mPathWithColorList.remove(p);
        }
        mEraserWithColorList.clear();
        mPaint.setXfermode(null);
        // Redraws every remaining stroke in normal mode, restoring pixels of untouched strokes
        // that the clearing above removed.
        drawPath();
        // Keeps onDraw's live drawing of the eraser trail invisible.
        mPaint.setColor(Color.TRANSPARENT);//颜色必须为全透明色
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bitmap first, then the in-progress path on top of it.
        canvas.drawBitmap(mBitmap, 0, 0, null);
        canvas.drawPath(mPath, mPaint);
    }
}
