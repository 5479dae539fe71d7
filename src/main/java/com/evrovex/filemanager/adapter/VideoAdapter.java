/*
 * Shows video entries in the photo item layout with a duration label. Camera and video placeholder
 * items start capture through ImagePicker, and tapping an ordinary entry makes it the single
 * selected video. Like ExpandableAdapter, it remembers one position in pos. Choosing a new row
 * redraws the old one, whose bind resets its check, and reports the pick with FILE_CHECK_ACTION.
 */
package com.evrovex.filemanager.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evrovex.filemanager.Constants.Constants;
import com.evrovex.filemanager.R;
import com.evrovex.filemanager.bean.FileInfo;
import com.evrovex.filemanager.utils.CommonUtil;
import com.evrovex.filemanager.utils.ImagePicker;

import java.io.File;
import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.MyHolder>{
    private Context mContext;
    private List<FileInfo> fileInfos;
    /**
     * Layout position of the selected entry, or -1 before any entry is tapped.
     */
    private int pos=-1;
    public VideoAdapter(Context context,List<FileInfo> list){
        this.mContext=context;
        this.fileInfos=list;
    }
    /**
     * Rebinds the selected row, and binding clears its flag and its box.
     */
    public void refresh(){
        notifyItemChanged(pos);
    }
    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=View.inflate(mContext, R.layout.item_content_photo,null);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, int position) {
        final FileInfo f=fileInfos.get(position);
        if(f.isCamera()||f.isVideo()){
            holder.ivCover.setVisibility(View.GONE);
            holder.ivCamera.setVisibility(View.VISIBLE);
            holder.cbFile.setVisibility(View.GONE);
            // Placeholders also hide the duration label, since they have no file behind them.
            holder.videoDuration.setVisibility(View.GONE);
        }else {
            holder.ivCamera.setVisibility(View.GONE);
            holder.ivCover.setVisibility(View.VISIBLE);
            holder.cbFile.setVisibility(View.VISIBLE);
            holder.videoDuration.setVisibility(View.VISIBLE);
            Uri uri = Uri.fromFile(new File(f.getFilePath()));
            Glide.with(mContext).load(uri).into(holder.ivCover);
            // Binding always resets the selection, so a check lasts only until the row is redrawn,
            // unlike PicAdapter, which restores the box from the flag.
            f.setIsCheck(false);
            holder.cbFile.setChecked(false);
            // The duration string is shown exactly as the FileInfo holds it; this adapter does no
            // formatting.
            holder.videoDuration.setText(f.getDuration());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(f.isCamera()){
                    ImagePicker.requestCamera(((Activity) mContext),ImagePicker.REQUEST_CODE_PHOTO);
                }else if(f.isVideo()){
                    ImagePicker.requestVideo(((Activity) mContext),ImagePicker.REQUEST_CODE_VIDEO);
                }else {

                    //判断当前点击位置
                    if (pos != holder.getLayoutPosition()) {
                        notifyItemChanged(pos);
                        pos = holder.getLayoutPosition();
                    }
                    f.setIsCheck(true);
                    holder.cbFile.setChecked(true);
                    CommonUtil.sendCheckReceiver(mContext, Constants.FILE_CHECK_ACTION,f);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return fileInfos==null?0:fileInfos.size();
    }

    class MyHolder extends RecyclerView.ViewHolder {
        View ivCamera;
        ImageView ivCover;
        CheckBox cbFile;
        TextView videoDuration;
        MyHolder(View itemView) {
            super(itemView);
            ivCamera=itemView.findViewById(R.id.iv_camera);
            ivCover=itemView.findViewById(R.id.iv_cover);
            cbFile=itemView.findViewById(R.id.cb_file);
            videoDuration=itemView.findViewById(R.id.tv_video_duration);
        }
    }
}
