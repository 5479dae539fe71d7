package com.evrovex.filemanager.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Inflates getLayoutResource into rootView and calls initView; the subscriptions kept in mListSub
 * end with the fragment.
 */
public abstract class BaseFragment extends Fragment {
    protected View rootView;
    protected CompositeDisposable mListSub = new CompositeDisposable();

    public abstract int getLayoutResource();

    public abstract void initView();

    /**
     * Clears the page's selection; pages without one do nothing.
     */
    public void refresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        // rootView must be set before initView reads it.
        rootView = inflater.inflate(getLayoutResource(), container, false);
        initView();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // clear() disposes what was added and leaves mListSub usable.
        mListSub.clear();
        super.onDestroy();
    }
}
