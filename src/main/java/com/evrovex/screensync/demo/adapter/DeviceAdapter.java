/*
 * Keeps an in-memory list of discovered devices and shows each one's name, last time and IP
 * address in a RecyclerView. addDevice skips any device whose name is already listed, otherwise
 * appends it, and clear empties the list. Both changes redraw the whole list. Taps reach the
 * OnItemClickListener given at construction with the row position, which follows the order in
 * which devices were added.
 */
package com.evrovex.screensync.demo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.base.OnItemClickListener;
import com.evrovex.screensync.demo.socket.udp.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.MyHolder> {
    private Context mContext;
    /**
     * Created empty in the constructor and never reassigned. Entries change only through addDevice
     * and clear.
     */
    private List<Device> devices;

    private OnItemClickListener itemClickListener;

    public DeviceAdapter(Context mContext, OnItemClickListener itemClickListener) {
        this.mContext = mContext;
        devices = new ArrayList<>();
        this.itemClickListener = itemClickListener;
    }

    /**
     * Duplicates are judged by name alone. A second device with the same name but a different IP
     * address is dropped, and the stored entry keeps its earlier last time and address. The scan
     * is linear in the number of devices.
     */
    public void addDevice(Device device) {
        for (Device d : devices) {
            if (d.getName().equals(device.getName())) {
                return;
            }
        }
        devices.add(device);
        // Only reached after an actual append, so rediscovering a known device causes no redraw.
        notifyDataSetChanged();
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false);
        return new MyHolder(view, itemClickListener);
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, final int position) {
        // All three fields are overwritten on each bind, so a recycled holder keeps nothing from
        // the device it showed before.
        Device device = devices.get(position);
        holder.deviceName.setText(device.getName());
        holder.deviceLastTime.setText(device.getLastTime());
        holder.deviceIpAddress.setText(device.getIpAddress());
    }

    @Override
    public int getItemCount() {
        return devices == null ? 0 : devices.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView deviceName;
        TextView deviceLastTime;
        TextView deviceIpAddress;

        OnItemClickListener itemClickListener;

        MyHolder(View itemView, OnItemClickListener itemClickListener) {
            super(itemView);
            this.itemClickListener = itemClickListener;
            deviceName = itemView.findViewById(R.id.tv_device_name);
            deviceLastTime = itemView.findViewById(R.id.tv_device_last_time);
            deviceIpAddress = itemView.findViewById(R.id.tv_device_ip_address);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position matches the index into devices, because entries are only appended or
            // all cleared.
            itemClickListener.onItemClick(v, getLayoutPosition());
        }
    }
}
