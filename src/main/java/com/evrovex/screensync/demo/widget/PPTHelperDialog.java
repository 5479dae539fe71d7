package com.evrovex.screensync.demo.widget;

import android.content.Context;
import android.view.View;

import com.evrovex.screensync.demo.R;

/**
 * Asks whether to sync the PPT playing on the PC; the confirm button runs the caller's listener, cancel closes it.
 */
public class PPTHelperDialog extends ConfirmDialog {

    public PPTHelperDialog(Context context, View.OnClickListener listener) {
        // Confirming leaves the dialog showing; the listener must dismiss it.
        super(context, R.layout.dialog_ppt_helper, listener);
    }
}
