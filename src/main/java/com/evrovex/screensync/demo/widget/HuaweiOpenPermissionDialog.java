package com.evrovex.screensync.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.evrovex.screensync.demo.R;

/**
 * Explains the Huawei keep-alive setting; the confirm button runs the caller's listener (which opens the setting), cancel closes it.
 */
public class HuaweiOpenPermissionDialog extends Dialog {

    public HuaweiOpenPermissionDialog(Context context, View.OnClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_huawei_permission);
        findViewById(R.id.tv_confirm).setOnClickListener(listener);
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
