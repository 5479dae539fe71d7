package com.evrovex.filemanager.fragment;

import com.evrovex.filemanager.utils.LocalMediaLoader;

/**
 * Audio files found by the media store, listed like the documents.
 */
public class AudioFragment extends DocFragment {

    /**
     * Only the loader type changes; the list, taps and refresh come from DocFragment.
     */
    @Override
    protected int getLoaderType() {
        return LocalMediaLoader.TYPE_AUDIO;
    }
}
