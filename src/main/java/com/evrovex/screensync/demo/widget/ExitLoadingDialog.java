package com.evrovex.screensync.demo.widget;

import android.content.Context;
import android.view.View;

import com.evrovex.screensync.demo.R;

/**
 * Shown while the PPT thumbnails load; its exit button runs the caller's listener.
 */
public class ExitLoadingDialog extends ConfirmDialog {

    public ExitLoadingDialog(Context context, View.OnClickListener listener) {
        // Confirming doesn't dismiss, so closing is left to the listener.
        super(context, R.layout.dialog_exit_loading, listener);
    }
}
