/*
 * Wraps ProgressDialog so that the message is set at construction and can be changed later.
 */
package com.evrovex.filemanager.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner with a message.
 */
public class SimpleProgressDialog extends ProgressDialog {

    public SimpleProgressDialog(Context context, String message) {
        super(context);
        setMessage(message);
    }

    public void updateMessage(String message) {
        setMessage(message);
    }
}
