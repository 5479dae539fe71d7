package com.evrovex.screensync.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.evrovex.screensync.demo.R;

/**
 * Shown while the PPT thumbnails load; its exit button runs the caller's listener.
 */
public class ExitLoadingDialog extends Dialog {

    public ExitLoadingDialog(Context context, View.OnClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exit_loading);
        findViewById(R.id.tv_confirm).setOnClickListener(listener);
    }
}
