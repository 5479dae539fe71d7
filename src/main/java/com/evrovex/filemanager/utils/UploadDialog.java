/*
 * A dialog showing the popup_upload_push layout, where both actions share one click listener that
 * can tell them apart by view id. Call setOnClickListener before the dialog is first shown,
 * because onCreate attaches the listener to the views only once.
 */
package com.evrovex.filemanager.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.evrovex.filemanager.R;

public class UploadDialog extends Dialog {

    private View.OnClickListener onClickListener;

    public UploadDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_upload_push);
        initClick();
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Attaches whatever listener is stored at that moment; a null listener leaves both views
     * without a handler.
     */
    protected void initClick() {
        findViewById(R.id.tv_upload).setOnClickListener(onClickListener);
        findViewById(R.id.tv_push).setOnClickListener(onClickListener);
    }
}
