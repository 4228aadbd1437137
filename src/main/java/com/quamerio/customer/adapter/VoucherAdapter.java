/*
 * Binds available voucher rows from a list of JSONObjects, reusing views through a holder in the
 * tag. Each bind fills amount, coupon name and end date.
 */
package com.quamerio.customer.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamerio.customer.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 可用优惠券：每行显示金额、名称和有效期。
 */
public class VoucherAdapter extends DataListAdapter<JSONObject> {

    public VoucherAdapter(Context context, ArrayList<JSONObject> data) {
        super(context, data);
    }

    /**
     * 返回一个在指定的位置显示的数据的视图。
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.v("MyListViewBase", "getView " + position + " " + convertView);
        VoucherViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_voucher, null);
            holder = new VoucherViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (VoucherViewHolder) convertView.getTag();
        }
        // Only text is set here. Colours and the status line keep their layout values unless a
        // subclass changes them.
        JSONObject jsonObject = data.get(position);
        holder.moneyText.setText(jsonObject.optString("amount") + "元");
        holder.nameText.setText(jsonObject.optString("couponname"));
        holder.timeText.setText("有效期至：" + jsonObject.optString("endtime"));
        return convertView;
    }

    /**
     * Package-visible so VoucherHistoryAdapter can cast the view tag to it. statusText is looked
     * up here but set only by that subclass.
     */
    static class VoucherViewHolder {
        TextView moneyText;
        TextView nameText;
        TextView timeText;
        TextView statusText;

        VoucherViewHolder(View view) {
            moneyText = (TextView) view.findViewById(R.id.tv_money);
            nameText = (TextView) view.findViewById(R.id.tv_name);
            timeText = (TextView) view.findViewById(R.id.tv_time);
            statusText = (TextView) view.findViewById(R.id.tv_status);
        }
    }
}
