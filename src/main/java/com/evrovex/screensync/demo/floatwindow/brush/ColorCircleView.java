/*
 * Plain view that fills a circle in a settable colour, red by default. The circle is centred in
 * the view with a radius of half its width.
 */
package com.evrovex.screensync.demo.floatwindow.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorCircleView extends View {

    Paint mPaint;

    public ColorCircleView(Context context) {
        this(context,null);
    }

    public ColorCircleView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ColorCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color){
        // Does not call invalidate, so the new colour shows at the next redraw. The adapter sets
        // it while binding, before the view is drawn.
        mPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Integer halves: a view 41 pixels wide gives centre x 20 and radius 20. A view shorter
        // than its width clips the circle at top and bottom.
        canvas.drawCircle(getWidth()/2,getHeight()/2,getWidth()/2,mPaint);
    }
}
