/*
 * Holds one shared LibVLC instance per process, created on first request.
 */
package com.evrovex.screensync.demo.vlcplayer;

import android.content.Context;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;

public class LibVLCUtil {

    private static LibVLC libVLC;

    /**
     * Only the first call's context and options are used; later calls return that same instance
     * and ignore their arguments.
     */
    public synchronized static LibVLC getLibVLC(Context context, ArrayList<String> options) throws IllegalStateException {
        if (libVLC == null) {
            if (options == null) {
                libVLC = new LibVLC(context);
            } else {
                libVLC = new LibVLC(context, options);
            }
        }
        return libVLC;
    }

}
