/*
 * Binds a folder and file listing in which each MultipleItem's type picks the layout. Type 1 rows
 * show a folder icon and the name; other rows also show size, time, and an icon chosen from the
 * file name.
 */
package com.evrovex.filemanager.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evrovex.filemanager.R;
import com.evrovex.filemanager.bean.MultipleItem;
import com.evrovex.filemanager.utils.FileUtil;

import java.util.List;

public class MultipleItemQuickAdapter extends BaseMultiItemQuickAdapter<MultipleItem, BaseViewHolder> {

    public MultipleItemQuickAdapter(List<MultipleItem> data) {
        super(data);
        // 1: folder, 2: file
        addItemType(1, R.layout.item_fold);
        addItemType(2, R.layout.item_file);
    }

    @Override
    protected void convert(BaseViewHolder helper, final MultipleItem item) {
        helper.setText(R.id.tv_file_name,item.getData().getFileName());
        // Only type 1 is treated as a folder. Any other type is bound as a file and fills the size
        // and time views, so its layout must contain them.
        if(item.getItemType()==1){
            Glide.with(mContext).load(R.drawable.rc_ad_list_folder_icon).fitCenter().into((ImageView) helper.getView(R.id.iv_file));
        }else {
            helper.setText(R.id.tv_file_size,FileUtil.formatFileSize(item.getData().getFileSize()));
            helper.setText(R.id.tv_file_time,item.getData().getTime());
            // The type icon is looked up from the file name here, whereas ExpandableAdapter passes
            // the file path.
            Glide.with(mContext).load(FileUtil.getFileTypeImageId(item.getData().getFileName())).fitCenter().into((ImageView) helper.getView(R.id.iv_file));
        }
    }
}
