/*
 * Builds a single preview page: a bare ImageView that fits the picture at the path passed in, or
 * shows the error thumbnail when that path is not a regular file.
 */
package com.evrovex.filemanager.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evrovex.filemanager.R;

import java.io.File;

/**
 * Shows one picture filling the page; "default" or a missing file shows the placeholder instead.
 */
public class ImagePreviewFragment extends Fragment {
    private static final String IMAGE_PATH = "imagePath";

    /**
     * Keeps the path in the arguments Bundle, which the framework restores when it recreates the
     * fragment; a plain field would be lost.
     */
    public static ImagePreviewFragment getInstance(String imagePath) {
        Bundle args = new Bundle();
        args.putString(IMAGE_PATH, imagePath);
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        File file = new File(getArguments().getString(IMAGE_PATH));
        // isFile is false both for missing paths and for directories, so either case shows the
        // error drawable.
        if (file.isFile()) {
            // Glide.with(this) ties the load to this fragment's lifecycle, so the load ends when
            // the fragment does.
            Glide.with(this).load(file).into(imageView);
        } else {
            imageView.setImageResource(R.drawable.ppt_thumbnail_error);
        }
        return imageView;
    }
}
