/*
 * Shows an ExitScreenDialog over a plain Robolectric activity. Cancel closes it without calling
 * the listener, while confirm calls the constructor's listener exactly once.
 */
package com.evrovex.screensync.demo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import com.evrovex.screensync.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitScreenDialogTest {

    @Test
    public void confirmCallsListenerAndCancelOnlyCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener count clicks, since captured locals must
        // be effectively final.
        final int[] confirmed = {0};
        ExitScreenDialog dialog = new ExitScreenDialog(activity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed[0]++;
            }
        });
        dialog.show();
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Shown again because cancel closed it. Confirm is then clicked on the same instance.
        dialog.show();
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertEquals(1, confirmed[0]);
    }
}
