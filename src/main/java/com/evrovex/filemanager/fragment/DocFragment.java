/*
 * Lists media-store files of one type, grouped under an expandable head per folder. initView
 * builds the adapter over mData and starts the loader. The loader's callback rebuilds mData as
 * SubItem heads holding FileInfo children, and then notifies the adapter. Subclasses change only
 * the loader type, and onStop closes the loader.
 */
package com.evrovex.filemanager.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.evrovex.filemanager.R;
import com.evrovex.filemanager.adapter.ExpandableAdapter;
import com.evrovex.filemanager.base.BaseFragment;
import com.evrovex.filemanager.bean.FileInfo;
import com.evrovex.filemanager.bean.FolderInfo;
import com.evrovex.filemanager.bean.SubItem;
import com.evrovex.filemanager.utils.LocalMediaLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Documents found by the media store, one expandable head per folder; a tap checks one file.
 */
public class DocFragment extends BaseFragment {
    private ExpandableAdapter mAdapter;
    private List<MultiItemEntity> mData = new ArrayList<>();
    private LocalMediaLoader localMediaLoader;

    /**
     * The only hook a subclass needs; AudioFragment returns TYPE_AUDIO here.
     */
    protected int getLoaderType() {
        return LocalMediaLoader.TYPE_FILE;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_list;
    }

    @Override
    public void refresh() {
        // mAdapter exists only after onCreateView has run initView, so refresh must not be called
        // before the view is created.
        mAdapter.refresh();
    }

    @Override
    public void initView() {
        RecyclerView recyclerView = rootView.findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is built over mData itself. The callback therefore edits this same list in
        // place and notifies, rather than handing the adapter a new list.
        mAdapter = new ExpandableAdapter(mData);
        recyclerView.setAdapter(mAdapter);
        localMediaLoader = new LocalMediaLoader(getActivity(), getLoaderType());
        localMediaLoader.loadFile(new LocalMediaLoader.LocalMediaLoadListener() {
            @Override
            public void loadComplete(List<FolderInfo> folders) {
                // Clearing first lets a repeated callback replace the heads instead of appending
                // duplicate folders.
                mData.clear();
                for (FolderInfo folder : folders) {
                    SubItem head = new SubItem(folder.getName());
                    for (FileInfo info : folder.getInfos()) {
                        // Every file of the folder becomes a child of that folder's head, in the
                        // order the loader gave them.
                        head.addSubItem(info);
                    }
                    mData.add(head);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void loadFinish() {
            }
        });
    }

    @Override
    public void onStop() {
        // The loader is null when onStop comes before any view was created.
        if (localMediaLoader != null) {
            localMediaLoader.closeLoader();
        }
        super.onStop();
    }
}
