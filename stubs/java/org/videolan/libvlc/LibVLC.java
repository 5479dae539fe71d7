package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for libVLC's LibVLC (org.videolan.android:libvlc-all), whose native renderer cannot load
 * on this JVM: it holds nothing; the options it is made with have no renderer to set up.
 */
public class LibVLC {

    public LibVLC(Context context) {
    }

    public LibVLC(Context context, List<String> options) {
    }
}
