/*
 * Shows a grid of picture entries. Camera and video placeholder items start capture through
 * ImagePicker, and ordinary pictures toggle a check box, with at most nine checked at once.
 * Selection is kept both in each FileInfo's check flag and in posList, the layout positions of
 * checked rows. Each toggle is reported through CommonUtil.sendCheckReceiver. refresh clears both
 * records and redraws the rows that were checked.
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evrovex.filemanager.Constants.Constants;
import com.evrovex.filemanager.R;
import com.evrovex.filemanager.bean.FileInfo;
import com.evrovex.filemanager.utils.CommonUtil;
import com.evrovex.filemanager.utils.ImagePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PicAdapter extends RecyclerView.Adapter<PicAdapter.MyHolder>{
    private Context mContext;
    private List<FileInfo> fileInfos;
    /**
     * Layout positions of the currently checked pictures; its size is what enforces the limit of
     * nine.
     */
    private List<Integer> posList=new ArrayList<>();
    public PicAdapter(Context context,List<FileInfo> list){
        this.mContext=context;
        this.fileInfos=list;
    }
    public void refresh(){
        // Only the rows recorded in posList are redrawn, but every FileInfo flag is cleared. The
        // list is then emptied, so the count toward nine starts again from zero.
        for(Integer i:posList){
            notifyItemChanged(i);
        }
        for(FileInfo f:fileInfos){
            f.setIsCheck(false);
        }
        posList.clear();
    }
    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=View.inflate(mContext, R.layout.item_content_photo,null);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, int position) {
        final FileInfo f=fileInfos.get(position);
        // Camera and video entries are placeholders with no picture, so they hide the cover and
        // check box and show the camera view instead.
        if(f.isCamera()||f.isVideo()){
            holder.ivCover.setVisibility(View.GONE);
            holder.ivCamera.setVisibility(View.VISIBLE);
            holder.cbFile.setVisibility(View.GONE);
        }else {
            holder.ivCamera.setVisibility(View.GONE);
            holder.ivCover.setVisibility(View.VISIBLE);
            holder.cbFile.setVisibility(View.VISIBLE);
            // The box follows the file's flag, so a recycled or redrawn view keeps its check mark.
            holder.cbFile.setChecked(f.getIsCheck());
            Uri uri = Uri.fromFile(new File(f.getFilePath()));
            Glide.with(mContext).load(uri).into(holder.ivCover);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(f.isCamera()){
                    // The context is cast to Activity, so the adapter must be created with an
                    // Activity context for these entries to work.
                    ImagePicker.requestCamera(((Activity) mContext),ImagePicker.REQUEST_CODE_PHOTO);
                }else if(f.isVideo()){
                    ImagePicker.requestVideo(((Activity) mContext),ImagePicker.REQUEST_CODE_VIDEO);
                }else {
                    // The flag is flipped first and the branch reads the new value. Example: with
                    // nine positions already in posList, a tenth tap sets the flag to true, finds
                    // a size of 9, sets it back to false, and shows the toast without sending any
                    // event.
                    boolean isCheck=f.getIsCheck();
                    f.setIsCheck(!isCheck);
                    if(f.getIsCheck()) {
                        if (posList.size() < 9) {
                            posList.add(holder.getLayoutPosition());
                            holder.cbFile.setChecked(true);
                            CommonUtil.sendCheckReceiver(mContext, Constants.FILE_PICTURE_CHECK_ACTION, f);
                        }else {
                            f.setIsCheck(false);
                            Toast.makeText(mContext,mContext.getResources().getString(R.string.more_nine),Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        // Integer.valueOf makes remove match by value; passing a plain int would
                        // remove by index instead.
                        posList.remove(Integer.valueOf(holder.getLayoutPosition()));
                        holder.cbFile.setChecked(false);
                        CommonUtil.sendCheckReceiver(mContext, Constants.FILE_UNCHECK_ACTION, f);
                    }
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
        MyHolder(View itemView) {
            super(itemView);
            ivCamera=itemView.findViewById(R.id.iv_camera);
            ivCover=itemView.findViewById(R.id.iv_cover);
            cbFile=itemView.findViewById(R.id.cb_file);
        }
    }
}
