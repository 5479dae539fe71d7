package com.evrovex.screensync.demo.widget;

import android.content.Context;
import android.view.View;

import com.evrovex.screensync.demo.R;

/**
 * Asks whether to leave screen sharing; the confirm button runs the caller's listener, cancel closes it.
 */
public class ExitScreenDialog extends ConfirmDialog {

    public ExitScreenDialog(Context context, View.OnClickListener listener) {
        // Cancel only dismisses; only confirm reaches the listener.
        super(context, R.layout.dialog_exit_screen, listener);
    }
}
