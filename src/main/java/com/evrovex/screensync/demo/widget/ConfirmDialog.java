package com.evrovex.screensync.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.evrovex.screensync.demo.R;

/**
 * A dialog of one layout: its tv_confirm runs the caller's listener, its tv_cancel (where the layout has one) closes it.
 */
class ConfirmDialog extends Dialog {

    ConfirmDialog(Context context, int layout, View.OnClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        // The layout must contain tv_confirm, or this line fails. Confirming doesn't dismiss the
        // dialog; the listener decides.
        findViewById(R.id.tv_confirm).setOnClickListener(listener);
        View cancel = findViewById(R.id.tv_cancel);
        // tv_cancel is optional.
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
