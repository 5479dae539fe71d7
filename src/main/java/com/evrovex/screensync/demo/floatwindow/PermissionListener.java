/*
 * Two no-argument callbacks, one for a successful outcome and one for a failed one.
 */
package com.evrovex.screensync.demo.floatwindow;

public interface PermissionListener {

    void onSuccess();

    void onFail();
}
