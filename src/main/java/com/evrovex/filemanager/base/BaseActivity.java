package com.evrovex.filemanager.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Sets the layout that getLayoutId names, then lets the screen find and bind its views in initView.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract int getLayoutId();

    public abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initView, which looks up its views in it.
        setContentView(getLayoutId());
        initView();
    }
}
