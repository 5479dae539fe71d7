/*
 * Drawing view that captures finger strokes and paints them onto a display-sized bitmap in paint
 * mode. Each finished stroke is reported to an OnTouchPathListener as a string of scaled
 * coordinates plus an MD5 id of that string. Each stroke is also kept as a record, so an eraser
 * gesture can find the strokes it crosses and report their ids instead of redrawing anything
 * locally. A timer wipes the bitmap 600 ms after the last completed stroke, posting through a
 * Handler so clean() runs on the thread that built the view. setTouchPathListener must be called
 * before any stroke ends.
 */
package com.evrovex.screensync.demo.floatwindow.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.data.PathRecord;
import com.evrovex.screensync.demo.utils.MD5;
import com.evrovex.screensync.demo.utils.SharedPreUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GestureTrackViewNew extends View {

    public static final int PAINT = 0;
    public static final int ERASER = 1;
    private static final String TAG = "GestureTrackViewNew";

    private Path mPath;
    private Paint mPaint;

    private float mPreX;
    private float mPreY;

    private Bitmap mBitmap;
    private Canvas mCanvas;

    private int mType;
    private Point mPoint = new Point();
    /**
     * Vertical offset in pixels subtracted from each y before scaling in getPoints. It is 0 until
     * setTopButtomEmptyPix is called.
     */
    private int topButtomEmptyPix = 0;

    /**
     * One entry per finished paint stroke, holding its Path and coordinate string. Entries leave
     * only when an eraser gesture intersects them, and clean() does not touch them.
     */
    private List<PathRecord> mPathRecordList;
    private List<String> mEraserList;
    /**
     * Raw touch points of the current gesture. They are cleared after each stroke is sent and
     * after each eraser pass.
     */
    private List<Point> mPointList;
    private OnTouchPathListener onTouchPathListener;

    /**
     * Daemon timer, so a pending wipe never keeps the process alive.
     */
    private Timer timer;

    private MyTask task;
    int paintColor;
    float strokeWidth ;
    int strokeWidthScale;

    public GestureTrackViewNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(mPoint);
        mPathRecordList = new ArrayList<>();
        mEraserList = new ArrayList<>();
        mPointList= new ArrayList<>();
        timer = new Timer(true);
        init();
    }

    public void setType(int type) {
        mType = type;
        // Switching mode wipes the bitmap first, while the stored stroke records survive.
        clean();
        if (type == PAINT) {
            paintColor = getStoredPaintColorValue();
            mPaint.setColor(paintColor);
        } else{
            // Any type other than PAINT draws the live trail transparent, so an eraser gesture
            // leaves no visible line.
            mPaint.setColor(Color.TRANSPARENT);
        }
    }

    public int getType() {
        return mType;
    }

    public void setTopButtomEmptyPix(int topButtomEmptyPix) {
        this.topButtomEmptyPix = topButtomEmptyPix;
    }

    public GestureTrackViewNew(Context context) {
        this(context,null);
    }

    public GestureTrackViewNew(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    /**
     * 获取已存里的颜色值
     * @return
     */
    private int getStoredPaintColorValue(){
        String playerColor = SharedPreUtils.getInstance().getString("PlayerColor");
        String playerLightColor = SharedPreUtils.getInstance().getString("PlayerLightColor");
        int color = Color.RED;
        // Stored colours are hex without '#'. When PlayerLightColor is "1" the alpha byte 80 (128
        // of 255) is prefixed, so "3366FF" becomes #803366FF. With no stored colour the result
        // stays red.
        if (playerColor!=null&&playerColor.length()>0){
            if (playerLightColor.equals("1")){
                color =  Color.parseColor("#80"+playerColor);
            }else {
                color = Color.parseColor("#"+playerColor);
            }
        }
        return color;
    }

    private void init() {
        //笔画宽度按存储的千分比例换算
        strokeWidthScale = SharedPreUtils.getInstance().getInt("strike_width_scale", 1000);
        // The stored scale is in thousandths of 6 px: the default 1000 gives 6.0 and 500 gives
        // 3.0.
        strokeWidth = strokeWidthScale * 6.0f / 1000;
        paintColor = getStoredPaintColorValue();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);//设置抗锯齿
        mPaint.setDither(true);//防抖动
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setColor(paintColor);
        mPaint.setStrokeJoin(Paint.Join.ROUND);//设置转角是圆角模式
        mPaint.setStrokeCap(Paint.Cap.ROUND);  //设置笔尖为圆形

        mPath = new Path();

        // Sized to the real display at construction, so later rotations keep the original width
        // and height.
        mBitmap = Bitmap.createBitmap(mPoint.x, mPoint.y, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.TRANSPARENT);
    }

    /**
     * Only recolours the paint for the following strokes. It uses the same hex and alpha rule as
     * getStoredPaintColorValue and falls back to red when no colour is given.
     */
    public void changeConfig(String playerColor,String playerLightColor) {
        if (playerColor!=null&&playerColor.length()>0){
            int color ;
            if (playerLightColor.equals("1")){
                color =  Color.parseColor("#80"+playerColor);
            }else {
                color = Color.parseColor("#"+playerColor);
            }
            mPaint.setColor(color);
        }else {
            if (mPaint!=null){
                mPaint.setColor(Color.RED);
            }
        }
    }

    public void clean() {
        // Replaces the bitmap instead of erasing it, which drops everything baked so far. mPath,
        // mPointList and the records are untouched.
        mBitmap = Bitmap.createBitmap(mPoint.x, mPoint.y, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.TRANSPARENT);
        invalidate();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int touchx = (int)event.getX();
        int touchy = (int)event.getY();
        // Re-read on every event, but it reaches the paint only at ACTION_DOWN, so a width change
        // elsewhere applies from the next stroke.
        strokeWidthScale = SharedPreUtils.getInstance().getInt("strike_width_scale", 1000);
        strokeWidth = strokeWidthScale * 6.0f / 1000;
        switch (event.getAction()) {
            //当第一次接触屏幕的时候，调用
            case MotionEvent.ACTION_DOWN:
                mPaint.setStrokeWidth(strokeWidth);
                mPath.moveTo(touchx, touchy);
                mPreX = touchx;
                mPreY = touchy;
                mPointList.add(new Point(touchx,touchy));
                break;
            case MotionEvent.ACTION_MOVE:
                    // Midpoint smoothing: with previous (10,10) and touch (20,30), a curve is
                    // added with control (10,10) ending at (15,20).
                    mPath.quadTo(mPreX, mPreY, (mPreX + touchx) / 2, (mPreY + touchy) / 2);
                    mPreX = touchx;
                    mPreY = touchy;
                    mPointList.add(new Point(touchx,touchy));
                    invalidate();
                break;
             //最后一点离开的时候调用
            case MotionEvent.ACTION_UP:
                // The stroke is baked into the bitmap and the pending wipe is pushed to 600 ms
                // from now. The record must take mPath and the points before sendPoints clears the
                // point list and replaces mPath.
                if (this.mType == PAINT) {
                    mCanvas.drawPath(mPath, mPaint);
                    if (task!=null){
                        task.cancel();
                    }
                    task = new MyTask();
                    timer.schedule(task,600);
                    PathRecord pathRecord = new PathRecord();
                    pathRecord.setPath(mPath);
                    pathRecord.setPoints(getPoints());
                    mPathRecordList.add(pathRecord);
                    sendPoints();
                } else {
                    cleanPath();
                }
                break;
        }
        return true;
    }



    /**
     * 擦除画笔涂鸦的路径
     */
    private void cleanPath() {
        Iterator<PathRecord> iterator = mPathRecordList.iterator();
        while (iterator.hasNext()) {
            PathRecord pathRecord = iterator.next();
            // Copies the eraser trail because op() overwrites the path it is called on. The
            // intersection compares the paths' filled areas, not their stroked outlines.
            Path pa = new Path(mPath);
            pa.op(pathRecord.getPath(), Path.Op.INTERSECT);
            if (!pa.isEmpty()) {
                 // Hashes the coordinate string stored at ACTION_UP, which was built from the same
                 // point list as the id passed to handWriting.
                 mEraserList.add(MD5.encode(pathRecord.getPoints()));
                iterator.remove();
            }
        }

        for (String s : mEraserList) {
            onTouchPathListener.eraser(s);
        }
        mEraserList.clear();
        // The eraser trail and its points are discarded after each pass. The bitmap is not redrawn
        // here.
        mPath = new Path();
        mPointList.clear();

    }


    /**
     * 获取指定格式的坐标,
     * @return
     */
    private String getPoints(){
        StringBuilder builder = new StringBuilder();
        int x;
        int y;
        RectF rectF = MyApp.getRect();
        // With no rect, topButtomEmptyPix 50 and both scales 2, a touch at (100,250) becomes
        // "(200,400)". A rect first moves the origin to its left and top. The int casts truncate
        // toward zero.
        for(Point p:mPointList){
            if (rectF==null){
                x = (int)(p.x* MyApp.getwScale());
                y = (int)((p.y-topButtomEmptyPix)*MyApp.gethScale());;
            }else {
                x = (int)((p.x-rectF.left)* MyApp.getwScale());
                y = (int)((p.y-topButtomEmptyPix-rectF.top)*MyApp.gethScale());
            }

            builder.append("(").append(x).append(",").append(y).append(")");
        }

        return  builder.toString();
    }


    /**
     * 发送画笔绘制的路径
     */
    private void sendPoints() {
        // The width sent comes from PaintSharedPreferences, not from the scaled strokeWidth field
        // used for drawing.
        int strokeWidth = PaintSharedPreferences.getStrokeWidth(getContext());
        String playerColor = SharedPreUtils.getInstance().getString("PlayerColor");
        String playerLightColor = SharedPreUtils.getInstance().getString("PlayerLightColor");
        if (playerColor!=null&&playerColor.length()>0){
            if (playerLightColor.equals("1")){
                playerColor = "80"+playerColor;
            }
        }else {
            // Without a stored colour, red is sent as "ffff0000", which includes its alpha byte,
            // unlike the six-digit stored colour.
            playerColor =Integer.toHexString(Color.RED);
        }

        // getPoints runs twice over the unchanged point list, so the id is the MD5 of exactly the
        // coordinate string sent.
        onTouchPathListener.handWriting(getPoints(),strokeWidth,playerColor,MD5.encode(getPoints()));
        mPath = new Path();
        //每一次画完都清掉上一次存储的坐标
        mPointList.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(mBitmap, 0, 0, null);
        canvas.drawPath(mPath, mPaint);
    }

    public interface OnTouchPathListener{
        void handWriting(String rpoint, int width, String color,String id);
        void eraser(String id);
    }

    public void setTouchPathListener(OnTouchPathListener listener){
        this.onTouchPathListener = listener;
    }


    /**
     * Created on the constructing thread, so clean(), which replaces the bitmap and calls
     * invalidate, runs there rather than on the timer thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==1){
                clean();
            }
        }
    };

     /**
      * Runs on the timer thread 600 ms after a stroke ends unless the next stroke cancels it. It
      * only posts message 1.
      */
     class MyTask extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }
}
