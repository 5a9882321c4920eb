/*
 * Binds each BleListItem to a row showing its name, MAC, signal strength and a button whose label
 * and background follow the item's status (0 connected, 1 disconnected, 2 connecting). Tapping the
 * button toggles the connection through the MyApplication singleton and keeps its disReConnectBles
 * list in step. Disconnecting adds the device to that list so automatic reconnection skips it.
 * Connecting removes it again, matched by MAC. The adapter holds the caller's list by reference,
 * so changes to that list appear only after the caller notifies the adapter.
 */
package com.fenvara.quartzlamp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.data.BleDevice;
import com.fenvara.quartzlamp.R;
import com.fenvara.quartzlamp.application.MyApplication;
import com.fenvara.quartzlamp.entity.BleListItem;

import java.util.Iterator;
import java.util.List;

public class BleListAdapter extends RecyclerView.Adapter<BleListAdapter.ItemHolder> {

    private List<BleListItem> mItems;

    public BleListAdapter(List<BleListItem> mItems) {
        this.mItems = mItems;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // The item is captured by the click listener below, so the click acts on the status the
        // item had when the row was bound, not on any later status.
        BleListItem mItem = mItems.get(position);

        holder.name.setText(mItem.getName());
        holder.mac.setText(mItem.getMac());
        holder.rssi.setText(Integer.toString(mItem.getRssi()));

        // Any status outside 0 to 2 leaves the button's text and background as they were, which on
        // a recycled row means the previous item's look.
        switch (mItem.getBleStatus()){
            case 0:
                //已连接
                holder.con.setText(holder.con.getContext().getResources().getString(R.string.ble_connected));
                holder.con.setBackgroundResource(R.drawable.style_btn_connected);
                break;
            case 1:
                //未连接
                holder.con.setText(holder.con.getContext().getResources().getString(R.string.ble_disconnected));
                holder.con.setBackgroundResource(R.drawable.style_btn_disconnect);
                break;
            case 2:
                //连接中
                holder.con.setText(holder.con.getContext().getResources().getString(R.string.ble_connecting));
                holder.con.setBackgroundResource(R.drawable.style_btn_connected);
                break;
        }

        holder.con.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 已连接则断开并不再自动重连，未连接则发起连接
                if(mItem.getBleStatus() == 0){
                    // The device is found by using the bound list item as the key into
                    // bleDeviceHashMap, so the item must still be a key of that map or the lookup
                    // yields no device.
                    BleDevice mDev = MyApplication.getInstance().bleDeviceHashMap.get(mItems.get(position));
                    MyApplication.getInstance().bleManager.disconnect(mDev);

                    // Adding the device here is what makes isBleReConnect return false for its
                    // MAC, so onDisConnected will not reconnect it.
                    MyApplication.getInstance().disReConnectBles.add(mDev);
                }else if(mItem.getBleStatus() == 1){
                    BleDevice mDev = MyApplication.getInstance().bleDeviceHashMap.get(mItems.get(position));
                    MyApplication.getInstance().connect(mDev);

                    removeByIterator(mDev);
                }
            }
        });

    }

    @Override
    public BleListAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ble_item, parent, false);
        return new ItemHolder(view);
    }

    /**
     * Removes every entry in disReConnectBles with the same MAC, including duplicates added by
     * repeated disconnects. Using the iterator's remove avoids the ConcurrentModificationException
     * that removing through the list would throw mid-loop.
     */
    public void removeByIterator(BleDevice bleDevice){
        Iterator<BleDevice> it = MyApplication.getInstance().disReConnectBles.iterator();
        while(it.hasNext()){
            BleDevice current = it.next();
            if(current.getMac().equals(bleDevice.getMac()))
            {
                it.remove();
            }
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        Button con;
        TextView name, mac, rssi;

        ItemHolder(View itemView) {
            super(itemView);
            con = itemView.findViewById(R.id.con);
            name = itemView.findViewById(R.id.name);
            mac = itemView.findViewById(R.id.mac);
            rssi = itemView.findViewById(R.id.rssi);
        }
    }
}
