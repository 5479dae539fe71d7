package com.evrovex.screensync.demo.widget;

import android.content.Context;
import android.view.View;

import com.evrovex.screensync.demo.R;

/**
 * Tells that the phone and the PC must be on the same LAN and the code must be the PC's; the button runs the caller's listener.
 */
public class ConfirmNetworkDialog extends ConfirmDialog {

    public ConfirmNetworkDialog(Context context, View.OnClickListener listener) {
        // The dialog stays open after confirming until the listener dismisses it.
        super(context, R.layout.dialog_confirm_network, listener);
    }
}
