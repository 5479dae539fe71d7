package com.evrovex.screensync.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.evrovex.screensync.demo.R;

/**
 * Tells that the phone and the PC must be on the same LAN and the code must be the PC's; the button runs the caller's listener.
 */
public class ConfirmNetworkDialog extends Dialog {

    public ConfirmNetworkDialog(Context context, View.OnClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm_network);
        findViewById(R.id.tv_confirm).setOnClickListener(listener);
    }
}
