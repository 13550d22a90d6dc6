/*
 * Shows BLE scan results in an AdapterView, one row per BleDevice with its name, MAC address and
 * signal strength. The adapter holds the caller's list itself rather than a copy. refresh swaps in
 * a new list and clear empties the shared one in place, and both then call notifyDataSetChanged so
 * the widget asks again for getCount and getView.
 */
package com.calnerel.bmu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnerel.bmu.R;
import com.clj.fastble.data.BleDevice;

import java.util.List;

public class ScanResultAdapter extends BaseAdapter {
    private Context mContext;
    private List<BleDevice> mScanResultList;

    public ScanResultAdapter(Context context, List<BleDevice> list) {
        mContext = context;
        mScanResultList = list;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row carries its ViewHolder in its tag, so the three findViewById lookups run
        // only when a row is first inflated; a row without a tag is inflated fresh.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            // attachToRoot is false because the AdapterView itself adds the returned row to the
            // parent.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_scan_result, parent, false);
            holder = new ViewHolder();
            holder.nameText = convertView.findViewById(R.id.nameText);
            holder.macText = convertView.findViewById(R.id.macText);
            holder.rssiText = convertView.findViewById(R.id.rssiText);
            convertView.setTag(holder);
        }

        holder.nameText.setText(mScanResultList.get(position).getName());
        holder.macText.setText(mScanResultList.get(position).getMac());
        // A device reporting -67 is shown as "RSSI:-67".
        holder.rssiText.setText("RSSI:" + mScanResultList.get(position).getRssi());
        return convertView;
    }

    private class ViewHolder {
        TextView nameText;
        TextView macText;
        TextView rssiText;
    }

    @Override
    public int getCount() {
        return mScanResultList.size();
    }

    @Override
    public Object getItem(int position) {
        return mScanResultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change whenever the list is replaced or cleared.
        return position;
    }

    public void refresh(List<BleDevice> list) {
        mScanResultList = list;
        notifyDataSetChanged();
    }

    public void clear() {
        if(mScanResultList != null) {
            // This empties the list object the caller passed in, not a private copy.
            mScanResultList.clear();
        }
        notifyDataSetChanged();
    }
}
