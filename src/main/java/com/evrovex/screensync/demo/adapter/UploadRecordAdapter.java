/*
 * Lists upload records as rows with a file name, a preview or type icon, and an action label. Each
 * bind sorts the file by its name's suffix: images get a Glide preview loaded from the record's
 * file path, and all other files get the type icon from FileUtil. Media rows are labelled show and
 * the rest open. A second suffix check then hides the label for types outside a fixed set. Taps
 * reach the listener with the row position.
 */
package com.evrovex.screensync.demo.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evrovex.filemanager.utils.FileUtil;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.base.OnItemClickListener;
import com.evrovex.screensync.demo.data.FileRecord;

import java.io.File;
import java.util.List;

public class UploadRecordAdapter extends RecyclerView.Adapter<UploadRecordAdapter.MyHolder> {
    private Context mContext;
    /**
     * The caller's list, kept by reference. A null list is shown as zero rows.
     */
    private List<FileRecord> records;
    private OnItemClickListener itemClickListener;

    public UploadRecordAdapter(Context mContext, List<FileRecord> records, OnItemClickListener itemClickListener) {
        this.mContext = mContext;
        this.records = records;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_upload_record, parent, false);
        return new MyHolder(view, itemClickListener);
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, final int position) {
        FileRecord fileRecord = records.get(position);
        holder.fileName.setText(fileRecord.getFileName());
        // The image test runs first, so it wins over the later checks. The type is judged by
        // getFileName, while the preview is loaded from getFilePath.
        if (FileUtil.checkSuffix(fileRecord.getFileName(), new String []{"jpg", "png", "gif"})) {
            Uri uri = Uri.fromFile(new File(fileRecord.getFilePath()));
            Glide.with(mContext).load(uri).into(holder.fileImg);
            // Images get the open label, the same as unlisted types, and only media rows are
            // labelled show.
            holder.tvUpload.setText(mContext.getResources().getString(R.string.open));
        } else if (FileUtil.checkSuffix(fileRecord.getFileName(), new String []{".mp4", ".mkv", ".avi", ".webm", ".flv", ".mov",
                ".mp3", ".aac", ".ape", ".flac", ".wav", ".amr", ".ogg"})){
            // Media rows show their type icon too, so a recycled holder keeps no earlier picture.
            Glide.with(mContext).load(FileUtil.getFileTypeImageId(fileRecord.getFileName())).fitCenter().into(holder.fileImg);
            holder.tvUpload.setText(mContext.getResources().getString(R.string.show));
        } else {
            // For example, report.zip gets its type icon and the open label here, and the check
            // below then hides that label because zip is not among the listed suffixes.
            Glide.with(mContext).load(FileUtil.getFileTypeImageId(fileRecord.getFileName())).fitCenter().into(holder.fileImg);
            holder.tvUpload.setText(mContext.getResources().getString(R.string.open));
        }
        //仅对支持的文件类型显示操作按钮
        if (FileUtil.checkSuffix(fileRecord.getFileName(), new String[] {"jpg", "png", "gif", "mp3", "mp4", "txt", "doc", "docx",
                "dot", "pdf", "ppt", "pptx", "xls", "xlsx", "avi", "aac", "flv", "mov", "flac", "txt", "wmv"})) {
            // Visibility is set in both branches because holders are recycled. Without that, a row
            // hidden for one file would stay hidden when reused for a supported one.
            holder.tvUpload.setVisibility(View.VISIBLE);
        } else {
            holder.tvUpload.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return records == null ? 0 : records.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView fileImg;
        TextView fileName;
        TextView tvUpload;
        OnItemClickListener itemClickListener;

        MyHolder(View itemView, OnItemClickListener itemClickListener) {
            super(itemView);
            this.itemClickListener = itemClickListener;
            fileImg = itemView.findViewById(R.id.iv_file);
            fileName = itemView.findViewById(R.id.tv_name);
            tvUpload = itemView.findViewById(R.id.tv_upload);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener must map this position back to records itself, since only the view and
            // position are passed.
            itemClickListener.onItemClick(v, getLayoutPosition());
        }
    }
}
