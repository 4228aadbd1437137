/*
 * Reuses VoucherAdapter's binding, then greys the amount and name and shows a used or expired
 * status.
 */
package com.quamerio.customer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quamerio.customer.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 优惠券历史（已使用、已过期）：行与VoucherAdapter相同，置灰并显示状态。
 */
public class VoucherHistoryAdapter extends VoucherAdapter {

    public VoucherHistoryAdapter(Context context, ArrayList<JSONObject> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        // The tag holds the holder that the parent getView has just stored or reused, so this cast
        // matches.
        VoucherViewHolder holder = (VoucherViewHolder) convertView.getTag();
        int grey = parent.getResources().getColor(R.color.icons);
        holder.moneyText.setTextColor(grey);
        holder.nameText.setTextColor(grey);
        holder.statusText.setVisibility(View.VISIBLE);
        // status：USED 已使用，其余（EXPIRED）已过期
        holder.statusText.setText(((JSONObject) getItem(position)).optString("status").equals("USED") ? "已使用" : "已过期");
        return convertView;
    }
}
