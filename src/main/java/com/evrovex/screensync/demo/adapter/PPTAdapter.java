/*
 * Binds a caller-supplied list of FileBean entries into rows that show the file name, size and
 * time. Taps on a row go to an OnItemClickListener with the tapped position. The adapter keeps the
 * caller's list reference and makes no copy, so the caller changes the data by editing that list
 * and then calling a notify method itself.
 */
package com.evrovex.screensync.demo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.base.OnItemClickListener;
import com.evrovex.screensync.demo.socket.bean.FileBean;

import java.util.List;

public class PPTAdapter extends RecyclerView.Adapter<PPTAdapter.MyHolder> {
    private Context mContext;
    /**
     * Shared with the caller. A null list is shown as zero rows.
     */
    private List<FileBean> fileInfos;

    private OnItemClickListener itemClickListener;

    public PPTAdapter(Context mContext, List<FileBean> fileInfos, OnItemClickListener itemClickListener) {
        this.mContext = mContext;
        this.fileInfos = fileInfos;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.item_ppt, parent, false);
        return new MyHolder(view, itemClickListener);
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, final int position) {
        FileBean bean = fileInfos.get(position);
        holder.tvContent.setText(bean.getFileName());
        // The size is shown as the raw value from getFileSize, turned into text by String.valueOf
        // with no unit formatting.
        holder.tvSize.setText(String.valueOf(bean.getFileSize()));
        // Every text field is set on each bind, so recycled rows show no stale values.
        holder.tvTime.setText(bean.getTime());
    }

    @Override
    public int getItemCount() {
        return fileInfos == null ? 0 : fileInfos.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvContent;
        TextView tvSize;
        TextView tvTime;
        ImageView ivCover;

        OnItemClickListener itemClickListener;

        MyHolder(View itemView, OnItemClickListener itemClickListener) {
            super(itemView);
            this.itemClickListener = itemClickListener;
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvSize = itemView.findViewById(R.id.tv_size);
            tvTime = itemView.findViewById(R.id.tv_time);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The caller maps this position back to fileInfos itself.
            itemClickListener.onItemClick(v, getLayoutPosition());
        }
    }
}
