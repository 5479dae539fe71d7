package com.evrovex.filemanager.bean;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Head row of ExpandableAdapter: a folder title that expands into its files.
 */
public class SubItem extends AbstractExpandableItem<FileInfo> implements MultiItemEntity {
    private final String title;

    public SubItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getItemType() {
        // 0 marks a head row; FileInfo rows answer 1, so the two row layouts stay apart.
        return 0;
    }
}
