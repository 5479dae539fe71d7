package com.evrovex.screensync.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.evrovex.screensync.demo.R;

/**
 * A spinner with a message.
 */
public class SimpleProgressDialog extends Dialog {
    private TextView tvMessage;

    public SimpleProgressDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_simple_progress);
        tvMessage = findViewById(R.id.tv_message);
        updateMessage(message);
    }

    public void updateMessage(String message) {
        tvMessage.setText(message);
    }
}
