package com.evrovex.screensync.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.evrovex.screensync.demo.R;

/**
 * "Starting the remote desktop" wait dialog; the caller dismisses it when the PC answers.
 */
public class StartUpDialog extends Dialog {

    public StartUpDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // No buttons are wired, so it closes only through dismiss or the back key.
        setContentView(R.layout.dialog_start_up);
    }
}
