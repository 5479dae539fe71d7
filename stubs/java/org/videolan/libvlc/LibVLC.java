package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for libVLC's LibVLC (org.videolan.android:libvlc-all), whose native renderer cannot load
 * on this JVM: it only keeps the options it was made with.
 */
public class LibVLC {
    final List<String> options;

    public LibVLC(Context context) {
        this(context, null);
    }

    public LibVLC(Context context, List<String> options) {
        this.options = options;
    }
}
