/*
 * Lists the storage roots to browse. Internal storage is always bound, and the removable card only
 * when FileUtil reports a path for it. A tap on either root opens SDCardActivity with extras
 * "path" and "name".
 */
package com.evrovex.filemanager.fragment;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.evrovex.filemanager.R;
import com.evrovex.filemanager.SDCardActivity;
import com.evrovex.filemanager.base.BaseFragment;
import com.evrovex.filemanager.utils.FileUtil;

/**
 * The storage roots: internal storage and, when one is mounted, the removable SD card. A tap opens
 * the folder browser there.
 */
public class AllMainFragment extends BaseFragment {

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_all_main;
    }

    @Override
    public void initView() {
        TextView tvInternal = rootView.findViewById(R.id.tv_internal_storage);
        TextView tvSdCard = rootView.findViewById(R.id.tv_sd_card);
        bindRoot(tvInternal, Environment.getExternalStorageDirectory().getAbsolutePath());
        // A null result means no card path was found; the card view then keeps whatever visibility
        // its layout gives it, and it gets no click listener.
        String sdPath = FileUtil.getStoragePath(getContext());
        if (sdPath != null) {
            tvSdCard.setVisibility(View.VISIBLE);
            bindRoot(tvSdCard, sdPath);
        }
    }

    /**
     * Both parameters are final so that the anonymous listener can capture them.
     */
    private void bindRoot(final TextView view, final String path) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SDCardActivity.class);
                intent.putExtra("path", path);
                // The label is read when the click happens, not when the listener is bound, so it
                // follows whatever text the view shows at that moment.
                intent.putExtra("name", view.getText().toString());
                startActivity(intent);
            }
        });
    }
}
