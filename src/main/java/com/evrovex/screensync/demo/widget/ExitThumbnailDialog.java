package com.evrovex.screensync.demo.widget;

import android.content.Context;
import android.view.View;

import com.evrovex.screensync.demo.R;

/**
 * Shown while the thumbnails of a newly opened PPT load; its exit button runs the caller's listener.
 */
public class ExitThumbnailDialog extends ConfirmDialog {

    public ExitThumbnailDialog(Context context, View.OnClickListener listener) {
        // Its own layout dialog_exit_thumbnail; the button leaves the dialog open for the
        // listener.
        super(context, R.layout.dialog_exit_thumbnail, listener);
    }
}
