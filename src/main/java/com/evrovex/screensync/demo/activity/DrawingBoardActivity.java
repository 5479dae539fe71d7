/*
 * Opens the PC whiteboard from service(), forwards each stroke or erase from the drawing view as a
 * HandWritingBean, and sends page changes as WhiteBoardBeans. The page counter starts at 1 and is
 * kept only here: previous stops at page 1, and next has no upper limit. Each window focus change
 * resets the global touch-to-PC scale to this board's size. The whiteboard is closed on destroy.
 */
package com.evrovex.screensync.demo.activity;

import android.os.Bundle;
import android.view.View;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.app.MyApp;
import com.evrovex.screensync.demo.base.BaseActivity;
import com.evrovex.screensync.demo.floatwindow.brush.GestureTrackViewNew;
import com.evrovex.screensync.demo.socket.bean.HandWritingBean;
import com.evrovex.screensync.demo.socket.bean.WhiteBoardBean;

/**
 * 电子白板: opens the PC's whiteboard, sends the strokes drawn here and the page turns, and closes
 * the whiteboard when the screen closes.
 */
public class DrawingBoardActivity extends BaseActivity {

    private GestureTrackViewNew mGestureView;
    private int page = 1;

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_drawing_board);
    }

    @Override
    protected void findViewById() {
        mGestureView = (GestureTrackViewNew) findViewById(R.id.gtv_board);
    }

    @Override
    protected void setListener() {
        setViewOnClickListener(this, findViewById(R.id.iv_doodle), findViewById(R.id.iv_eraser),
                findViewById(R.id.tv_last), findViewById(R.id.tv_next));
        mGestureView.setTouchPathListener(new GestureTrackViewNew.OnTouchPathListener() {
            @Override
            public void handWriting(String points, int width, String color, String id) {
                // The width is always sent as 6, whatever width the view reports.
                socketService.writeData(new HandWritingBean(id, 6, color, points, true));
            }

            @Override
            public void eraser(String id) {
                socketService.writeData(new HandWritingBean(id));
            }
        });
    }

    @Override
    protected void service() {
        socketService.writeData(new WhiteBoardBean(true, ""));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The board fills the PC's 1920x1080 whiteboard.
        MyApp.setRect(null);
        // Clearing the rect makes the scales apply to the whole board. Example: a 960x540 board
        // gives 2.0 on both axes.
        MyApp.updatewScale(1920.0F / mGestureView.getWidth());
        MyApp.updatehScale(1080.0F / mGestureView.getHeight());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_doodle:
                mGestureView.setType(GestureTrackViewNew.PAINT);
                break;
            case R.id.iv_eraser:
                mGestureView.setType(GestureTrackViewNew.ERASER);
                break;
            case R.id.tv_last:
                if (page > 1) {
                    // Pre-decrement sends the new page number; from page 2 the command asks for
                    // page 1.
                    socketService.writeData(new WhiteBoardBean(--page));
                }
                break;
            case R.id.tv_next:
                socketService.writeData(new WhiteBoardBean(++page));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Guarded because socketService can be null when the screen is destroyed.
        if (socketService != null) {
            socketService.writeData(new WhiteBoardBean(false, ""));
        }
        super.onDestroy();
    }
}
