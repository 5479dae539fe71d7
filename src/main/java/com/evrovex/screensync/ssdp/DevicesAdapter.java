/*
 * Shows a list of PeerDevice objects in a RecyclerView, one row per device inflated from
 * device_item, with the device's friendly name in its name text view. The adapter keeps the list
 * it was given rather than a copy. Changes the caller makes to that list appear once the
 * RecyclerView is notified of them.
 */
package com.evrovex.screensync.ssdp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovex.screensync.cast.R;

import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {


    private LayoutInflater mInflater;
    private List<PeerDevice> peerDevices;
    private OnItemClickListener mListener;

    public DevicesAdapter(Context context, List<PeerDevice> devices) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.peerDevices = devices;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public DevicesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView attaches the row itself. Passing parent still lets
        // the layout params from the XML apply.
        View view = mInflater.inflate(R.layout.device_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DevicesAdapter.ViewHolder holder, int position) {
        // position stays within 0 to getItemCount() - 1 as long as the shared list is not changed
        // without notifying the adapter.
        final PeerDevice peerDevice = peerDevices.get(position);
        holder.name.setText(peerDevice.mFriendlyName);
    }

    @Override
    public int getItemCount() {
        // The size is read live from the shared list on each call.
        return peerDevices.size();
    }

    /**
     * Keeps the name view so binding avoids a findViewById per row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public TextView name;
        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(PeerDevice peerDevice);
    }
}
