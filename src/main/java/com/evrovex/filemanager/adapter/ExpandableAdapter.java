/*
 * Binds a two-level list of group headers (SubItem) and file rows (FileInfo). Tapping a header
 * expands or collapses its group, and tapping a file makes it the single current choice. The pos
 * field remembers the last tapped file row. Choosing a different row redraws the old one, and that
 * row's bind clears its check. The chosen file is then reported through
 * CommonUtil.sendCheckReceiver with FILE_CHECK_ACTION.
 */
package com.evrovex.filemanager.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.evrovex.filemanager.Constants.Constants;
import com.evrovex.filemanager.R;
import com.evrovex.filemanager.bean.FileInfo;
import com.evrovex.filemanager.bean.SubItem;
import com.evrovex.filemanager.utils.CommonUtil;
import com.evrovex.filemanager.utils.FileUtil;

import java.util.List;

public class ExpandableAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity,BaseViewHolder> {
    private static final int HEAD=0;
    private static final int CONTENT =1;
    /**
     * Layout position of the last chosen file row, or -1 until a file row is tapped.
     */
    private int pos=-1;
    public ExpandableAdapter(List<MultiItemEntity> data) {
        super(data);
        addItemType(HEAD, R.layout.item_expandable_head);
        addItemType(CONTENT,R.layout.item_content);
    }
    public void refresh(){
        notifyItemChanged(pos);
    }
    @Override
    protected void convert(final BaseViewHolder helper, MultiItemEntity item) {
        switch (helper.getItemViewType()) {
            case HEAD:
                final SubItem subItem= (SubItem) item;
                // A header whose child list is null or empty shows a count of 0, so size() is
                // never called on null.
                if(subItem.getSubItems()==null||subItem.getSubItems().size()==0){
                    helper.setText(R.id.tv_count,mContext.getString(R.string.count, "0"));
                }else {
                    helper.setText(R.id.tv_count, mContext.getString(R.string.count, ""+subItem.getSubItems().size()));
                }
                helper.setText(R.id.tv_title, subItem.getTitle());
                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens, not when the row is bound,
                        // because expanding or collapsing groups shifts the rows below them.
                        int position = helper.getAdapterPosition();
                        if (subItem.isExpanded()) {
                            collapse(position);
                        } else {
                            expand(position);
                        }
                    }
                });
                break;
            case CONTENT:

                final FileInfo file= (FileInfo) item;
                helper.setText(R.id.tv_content, file.getFileName());
                helper.setText(R.id.tv_size, FileUtil.formatFileSize(file.getFileSize()));
                helper.setText(R.id.tv_time, file.getTime());
                Glide.with(mContext).load(FileUtil.getFileTypeImageId(file.getFilePath())).fitCenter().into((ImageView) helper.getView(R.id.iv_cover));
                // Every bind resets both the file's flag and its box, so a row stays checked only
                // until it is redrawn. The click handler relies on this to drop the previous
                // choice.
                file.setIsCheck(false);
                ((CheckBox)helper.getView(R.id.cb_file)).setChecked(false);
                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //判断当前点击位置
                        if (pos != helper.getLayoutPosition()) {
                            // Redrawing the previously chosen row runs convert on it, which
                            // unchecks it, so the earlier pick loses its mark before the new one
                            // is set.
                            notifyItemChanged(pos);
                            pos = helper.getLayoutPosition();
                        }
                        file.setIsCheck(true);
                        ((CheckBox)helper.getView(R.id.cb_file)).setChecked(true);
                        CommonUtil.sendCheckReceiver(mContext, Constants.FILE_CHECK_ACTION,file);
                    }
                });
                break;
        }

    }


}
