package org.videolan.libvlc;

import android.net.Uri;

/** Stand-in for libVLC's Media (see LibVLC): the address of what a MediaPlayer plays. */
public class Media {
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
