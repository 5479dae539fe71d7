/*
 * A bottom-anchored dialog holding a horizontal RecyclerView of page thumbnails. BottomPPTAdapter
 * gets the image list and the caller's listener. Each showDialog call marks the current page and
 * scrolls to it before showing, so the strip opens on that page.
 */
package com.evrovex.screensync.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.adapter.BottomPPTAdapter;
import com.evrovex.screensync.demo.base.OnItemClickListener;

import java.util.List;

/**
 * A strip of the PPT's page thumbnails along the bottom of the screen, the current page drawn
 * selected; a tap on a page goes to the caller's listener.
 */
public class PPTDialog extends Dialog {
    private BottomPPTAdapter adapter;
    private RecyclerView rlvThumbnail;

    public PPTDialog(Context context, List<String> images, OnItemClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ppt);
        // Gravity and size are set after setContentView, placing the dialog full width along the
        // bottom with only the strip's height.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adapter = new BottomPPTAdapter(context, images, listener);
        rlvThumbnail = findViewById(R.id.rlv_ppt_thumbnail);
        rlvThumbnail.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        rlvThumbnail.setAdapter(adapter);
    }

    public void showDialog(int pos) {
        // The current page goes to the adapter and the strip scrolls to it before the dialog
        // appears, even when that page is far along the list.
        adapter.setCheckPos(pos);
        rlvThumbnail.scrollToPosition(pos);
        show();
    }
}
