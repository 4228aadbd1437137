/*
 * Binds one hotline number per row from a list of maps, reading each row's "phone" entry.
 */
package com.quamerio.customer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamerio.customer.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 服务热线列表，每个号码一行（键"phone"）。
 */
public class ServerPhoneAdapter extends DataListAdapter<HashMap<String, Object>> {

    public ServerPhoneAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
        super(context, list);
    }

    /**
     * Uses the position as the id, where the base class returns 0.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 返回一个在指定的位置显示的数据的视图。
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhoneViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_server_phone, null);
            holder = new PhoneViewHolder();
            holder.phoneText = (TextView) convertView.findViewById(R.id.tv_phone);
            convertView.setTag(holder);
        } else {
            holder = (PhoneViewHolder) convertView.getTag();
        }
        // String.valueOf shows a missing "phone" entry as the text "null"; any other value appears
        // through its toString.
        holder.phoneText.setText(String.valueOf(data.get(position).get("phone")));
        return convertView;
    }

    public final class PhoneViewHolder {
        public TextView phoneText;
    }
}
