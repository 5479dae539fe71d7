package com.evrovex.screensync.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.evrovex.screensync.demo.R;

/**
 * Asks whether to leave screen sharing; the confirm button runs the caller's listener, cancel closes it.
 */
public class ExitScreenDialog extends Dialog {

    public ExitScreenDialog(Context context, View.OnClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exit_screen);
        findViewById(R.id.tv_confirm).setOnClickListener(listener);
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
