package com.evrovex.filemanager.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * A row of the folder browser: type 1 is a folder, 2 a file.
 */
public class MultipleItem implements MultiItemEntity {
    private final int itemType;
    private final FileInfo data;

    /**
     * The type is taken as given and not checked against data.getIsDirectory().
     */
    public MultipleItem(int itemType, FileInfo data) {
        this.itemType = itemType;
        this.data = data;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public FileInfo getData() {
        return data;
    }
}
