package com.evrovex.screensync.demo.widget;

import android.content.Context;

/**
 * A spinner with a message: the file manager's one, under the name this app's screens use.
 */
public class SimpleProgressDialog extends com.evrovex.filemanager.widget.SimpleProgressDialog {

    public SimpleProgressDialog(Context context, String message) {
        // Adds nothing; message goes straight to the file manager's dialog.
        super(context, message);
    }
}
