package com.evrovex.screensync.demo.widget;

import android.content.Context;
import android.view.View;

import com.evrovex.screensync.demo.R;

/**
 * Explains the Huawei keep-alive setting; the confirm button runs the caller's listener (which opens the setting), cancel closes it.
 */
public class HuaweiOpenPermissionDialog extends ConfirmDialog {

    public HuaweiOpenPermissionDialog(Context context, View.OnClickListener listener) {
        // Confirm only calls the listener; opening the setting and dismissing are both left to it.
        super(context, R.layout.dialog_huawei_permission, listener);
    }
}
