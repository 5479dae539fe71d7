/*
 * Shows one ColorCircleView per entry of an int colour array and reports taps as adapter
 * positions, which index that same array. A null array yields zero items.
 */
package com.evrovex.screensync.demo.floatwindow.brush;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.evrovex.screensync.demo.R;

public class ColorSelectAdapter extends RecyclerView.Adapter<ColorSelectAdapter.MyHolder>{

    private Context mContext;
    private OnItemClickListener mListener;
    private int[] mColors;

    public ColorSelectAdapter(Context mContext, int[] mColors, OnItemClickListener listener){
        this.mContext = mContext;
        this.mColors = mColors;
        this.mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mColors != null ? mColors.length : 0;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root, the layout parameters written on the item layout's root element are
        // not applied, and RecyclerView supplies its defaults.
        View view = View.inflate(mContext, R.layout.item_color_circle, null);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, int position) {
        holder.circleView.setColor(mColors[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null){
                    // The position is read at click time rather than captured at bind, so it stays
                    // correct after items move. It can be NO_POSITION (-1) while an update is
                    // pending.
                    mListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    class MyHolder extends RecyclerView.ViewHolder{

        ColorCircleView circleView;

        MyHolder(View view){
            super(view);
            circleView = view.findViewById(R.id.color_circle_circle);
        }
    }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }
}
