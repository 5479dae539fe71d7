/*
 * Two bit-flag constants, 1 and 2. The IntDef with flag=true lets annotated ints combine them with
 * |, and it is checked only at source level.
 */
package com.evrovex.screensync.demo.floatwindow;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MoveType {

    public static final int inactive = 1;
    public static final int active = 1 << 1;

    @IntDef(flag = true, value = {
            inactive,
            active
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface MOVE_TYPE {
    }
}
