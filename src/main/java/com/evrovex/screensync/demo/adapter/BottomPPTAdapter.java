/*
 * Shows a row of slide thumbnails and marks one position as checked. Each thumbnail is loaded with
 * Glide from a file path in the list. The checked row draws into ivPPTChoice and hides ivPPT, and
 * every other row does the reverse, so a bound holder always shows exactly one of the two images.
 * Callers move the mark with setCheckPos, which rebinds all rows, and taps are reported through
 * the shared OnItemClickListener.
 */
package com.evrovex.screensync.demo.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.base.OnItemClickListener;

import java.io.File;
import java.util.List;

public class BottomPPTAdapter extends RecyclerView.Adapter<BottomPPTAdapter.ViewHolder> {
    private Context mContext;
    private List<String> valueList;
    private OnItemClickListener itemClickListener;
    /**
     * Starts at the first item. A value outside the list matches no position, so no row is shown
     * as checked.
     */
    private int checkPos = 0;

    public BottomPPTAdapter(Context mContext, List<String> valueList,  OnItemClickListener itemClickListener) {
        this.mContext = mContext;
        this.valueList = valueList;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Rebinds every row, not just the old and new positions, so the previous mark is cleared
     * without having to remember where it was.
     */
    public void setCheckPos(int pos) {
        this.checkPos = pos;
        notifyDataSetChanged();
    }

    @Override
    public BottomPPTAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.rlv_item_ppt, parent, false);
        return new ViewHolder(view, itemClickListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Both branches set both visibilities because a recycled holder may come from the other
        // state. For example, with checkPos 2, position 2 shows ivPPTChoice, and if that holder is
        // later bound to position 3 it must hide ivPPTChoice again.
        if (checkPos == position) {
            holder.ivPPTChoice.setVisibility(View.VISIBLE);
            holder.ivPPT.setVisibility(View.GONE);
            // Each entry is read as a local file path. The placeholder stays until the image
            // loads, and dontAnimate skips Glide's fade-in.
            Uri uri = Uri.fromFile(new File(valueList.get(position)));
            Glide.with(mContext)
                .load(uri)
                .placeholder(R.drawable.ppt_thumbnail_error)
                .dontAnimate()
                .into(holder.ivPPTChoice);
        } else {
            holder.ivPPTChoice.setVisibility(View.GONE);
            holder.ivPPT.setVisibility(View.VISIBLE);
            Uri uri = Uri.fromFile(new File(valueList.get(position)));
            Glide.with(mContext)
                    .load(uri)
                    .placeholder(R.drawable.ppt_thumbnail_error)
                    .dontAnimate()
                    .into(holder.ivPPT);
        }
    }

    @Override
    public long getItemId(int position){
        // Ids are simply the adapter position, so an id follows the slot and not the file.
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows.
        return valueList == null ? 0: valueList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        OnItemClickListener itemClickListener;
        ImageView ivPPT, ivPPTChoice;
        public ViewHolder(View itemView, OnItemClickListener itemClickListener) {
            super(itemView);
            this.itemClickListener = itemClickListener;
            ivPPT = itemView.findViewById(R.id.iv_ppt);
            ivPPTChoice = itemView.findViewById(R.id.iv_ppt_choice);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition is the row's place in the current layout at the moment of the tap,
            // not where it was first bound.
            itemClickListener.onItemClick(v, getLayoutPosition());
        }
    }
}
