/*
 * Turns touch gestures into zoom and pan for a view whose content is fitted inside it. onTouch
 * maps each event back to the view's unmoved frame and feeds it to a ScaleDragDetector, which
 * calls onDrag, onScale and onFling. Those update suppMatrix, and apply keeps the content in
 * place, then copies the matrix into the view's scale and translation with a 0,0 pivot.
 * getDisplayRect computes the centered fit rect and maps it through suppMatrix. After cleanup the
 * view is null, and every callback path checks that except onFling.
 */
package com.evrovex.screensync.ctrl.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.evrovex.screensync.ctrl.photoview.gestures.GestureDetector;
import com.evrovex.screensync.ctrl.photoview.gestures.OnGestureListener;
import com.evrovex.screensync.ctrl.photoview.gestures.ScaleDragDetector;
import com.evrovex.screensync.ctrl.photoview.log.LogManager;

/**
 * Pinch-zoom, drag and fling over a view that shows content of a fixed size, fitted inside the
 * view; the view is scaled and moved, and getDisplayRect tells where the content now shows.
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener {

    private static final String LOG_TAG = "PhotoViewAttacher";
    /**
     * The zoom is clamped to between 1x and 3x of the fitted size.
     */
    private static final float MIN_SCALE = 1f, MAX_SCALE = 3f;

    private View view;
    private final int contentWidth, contentHeight;
    private final GestureDetector gestureDetector;
    private final OverScroller scroller;
    /**
     * Only uniform postScale and postTranslate are applied, so the scale entries and the
     * translation entries describe the matrix fully.
     */
    private final Matrix suppMatrix = new Matrix();

    public PhotoViewAttacher(View view, int contentWidth, int contentHeight) {
        this.view = view;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        gestureDetector = new ScaleDragDetector(view.getContext());
        gestureDetector.setOnGestureListener(this);
        scroller = new OverScroller(view.getContext());
        view.setOnTouchListener(this);
    }

    public View getImageView() {
        return view;
    }

    /**
     * The content's rect in the view's coordinates (empty before layout), or null once cleaned up.
     */
    public RectF getDisplayRect() {
        if (view == null) return null;
        // For a 1080x1920 view and 1920x1080 content, fit = min(0.5625, 1.78) = 0.5625. The
        // content becomes 1080x607.5, centered with top 656.25. Before layout the view is 0x0, so
        // fit is 0 and the rect is empty.
        float fit = Math.min((float) view.getWidth() / contentWidth, (float) view.getHeight() / contentHeight);
        float w = contentWidth * fit, h = contentHeight * fit;
        RectF rect = new RectF((view.getWidth() - w) / 2, (view.getHeight() - h) / 2,
                (view.getWidth() + w) / 2, (view.getHeight() + h) / 2);
        // Moves the fitted rect by the current zoom and pan.
        suppMatrix.mapRect(rect);
        return rect;
    }

    public void cleanup() {
        // Stops any fling; its posted runnable then finds the scroller finished, or view null, and
        // stops reposting.
        scroller.forceFinished(true);
        if (view != null) view.setOnTouchListener(null);
        view = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Events come in the moved view's coordinates; they are taken back to its unmoved frame.
        MotionEvent unmoved = MotionEvent.obtain(event);
        // The view's matrix holds its scale and translation, so mapping by it gives deltas in the
        // parent's pixels. Without this, a 10 px finger move at 2x zoom would arrive as 5.
        unmoved.transform(v.getMatrix());
        boolean handled = gestureDetector.onTouchEvent(unmoved);
        // The copy came from obtain and is recycled here; the original event is left untouched.
        unmoved.recycle();
        return handled;
    }

    @Override
    public void onDrag(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        apply();
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        // The fling starts at 0,0 with bounds so wide that it is never clamped; only the
        // scroller's friction ends it.
        scroller.fling(0, 0, (int) velocityX, (int) velocityY,
                Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
        view.postOnAnimation(new Runnable() {
            // Each frame drags by the change since the last frame. If currX is 30 and then 52, the
            // drags are 30 and then 22.
            private int lastX, lastY;

            @Override
            public void run() {
                // The chain ends when the fling finishes or after cleanup.
                if (view != null && scroller.computeScrollOffset()) {
                    onDrag(scroller.getCurrX() - lastX, scroller.getCurrY() - lastY);
                    lastX = scroller.getCurrX();
                    lastY = scroller.getCurrY();
                    view.postOnAnimation(this);
                }
            }
        });
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        // MSCALE_X is the total zoom, because only uniform scaling is applied.
        float scale = values[Matrix.MSCALE_X];
        // At zoom 2.5, a factor of 1.5 becomes max(0.4, min(1.2, 1.5)) = 1.2, giving 3.0. At zoom
        // 1.0, a factor of 0.8 becomes 1.0.
        scaleFactor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, scaleFactor));
        suppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
        LogManager.getLogger().d(LOG_TAG, "scale " + scale * scaleFactor);
        apply();
    }

    /**
     * Keeps the content over the view where it can cover it (centred where it can't), then moves
     * and scales the view to match.
     */
    private void apply() {
        if (view == null) return;
        RectF rect = getDisplayRect();
        if (rect != null) {
            // The correction is applied to the matrix itself, so the next gesture starts from the
            // corrected position.
            suppMatrix.postTranslate(shift(rect.left, rect.right, view.getWidth()), shift(rect.top, rect.bottom, view.getHeight()));
        }
        float[] values = new float[9];
        suppMatrix.getValues(values);
        // A 0,0 pivot makes the view's transform exactly scale-then-translate, matching the matrix
        // entries.
        view.setPivotX(0);
        view.setPivotY(0);
        view.setScaleX(values[Matrix.MSCALE_X]);
        view.setScaleY(values[Matrix.MSCALE_Y]);
        view.setTranslationX(values[Matrix.MTRANS_X]);
        view.setTranslationY(values[Matrix.MTRANS_Y]);
    }

    private static float shift(float start, float end, int size) {
        // Content no wider than the view is centered: size 1080 with a rect of 100..900 shifts by
        // (1080 - 900 - 100) / 2 = 40. Wider content has an inner edge pulled back to the border:
        // a rect of -200..1000 shifts by +80.
        if (end - start <= size) return (size - end - start) / 2;
        if (start > 0) return -start;
        return end < size ? size - end : 0;
    }
}
