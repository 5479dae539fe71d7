/*
 * Checks that each setCheck() call steps getIsDoodleCheck() from 0 through 1, 2, 0 and on, and
 * that setCheckFalse and setCheckTrue jump straight to 0 and 1.
 */
package com.evrovex.screensync.demo.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClickImageViewNewTest {

    @Test
    public void clicksCycleOffToolSettingsAndSettersJumpToOnOrOff() {
        // A null AttributeSet lets the view be built outside any layout.
        ClickImageViewNew view = new ClickImageViewNew(RuntimeEnvironment.getApplication(), null);
        int[] states = new int[4];
        for (int i = 0; i < 4; i++) {
            view.setCheck();
            states[i] = view.getIsDoodleCheck();
        }
        assertEquals("[1, 2, 0, 1]", java.util.Arrays.toString(states));
        view.setCheckFalse();
        assertEquals(0, view.getIsDoodleCheck());
        view.setCheckTrue();
        assertEquals(1, view.getIsDoodleCheck());
    }
}
