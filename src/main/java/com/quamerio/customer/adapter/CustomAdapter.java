/*
 * Lists customer-service contacts from JSON objects and always adds one fixed WeChat entry as the
 * last row. getCount is one more than the list size. Positions below the size show custname and
 * servicetel, and the final position shows the fixed name and number.
 */
package com.quamerio.customer.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamerio.customer.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class CustomAdapter extends BaseAdapter {

    /**
     * Must be set through setServerList before the view asks for a count, since getCount reads its
     * size; setting it does not notify observers.
     */
    private ArrayList<JSONObject> serverList;

    public void setServerList(ArrayList<JSONObject> serverList) {
        this.serverList = serverList;
    }

    @Override
    public int getCount() {
        // The extra row is the fixed entry: 3 contacts give 4 rows, with positions 0 to 2 from the
        // list and position 3 fixed.
        return serverList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CustomServiceViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.content_item_custom_service, null);
            holder = new CustomServiceViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CustomServiceViewHolder) convertView.getTag();
        }
        // With an empty list, the only position is 0, which equals the size, so this branch gives
        // the same text as the position check below.
        if (serverList.size() == 0) {
            holder.nameText.setText("微信客服");
            holder.numberText.setText("example_support01");
        } else {
            if (position == serverList.size()) {
                holder.nameText.setText("微信客服");
                holder.numberText.setText("example_support01");
            } else {
                // Each contact comes from the list entry at the same position; a missing field
                // shows optString's default.
                holder.nameText.setText(serverList.get(position).optString("custname"));
                holder.numberText.setText(serverList.get(position).optString("servicetel"));
            }
        }
        return convertView;
    }

    private static class CustomServiceViewHolder {
        TextView nameText;
        TextView numberText;

        CustomServiceViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.tv_name);
            numberText = (TextView) view.findViewById(R.id.tv_number);
        }
    }
}
