/*
 * Binds refund request rows from a list of JSONObjects, reusing views through a holder in the tag.
 * Each bind shows createtime and amount, then maps refundstatus to a status text and colour.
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
 * 退押金记录：每行显示申请时间、金额和处理状态。
 */
public class RefundDepAdapter extends DataListAdapter<JSONObject> {

    public RefundDepAdapter(Context context, ArrayList<JSONObject> data) {
        super(context, data);
    }

    /**
     * 返回一个在指定的位置显示的数据的视图。
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        Log.v("MyListViewBase", "getView " + position + " " + convertView);
        RefundViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_refund_deposit, null);
            holder = new RefundViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RefundViewHolder) convertView.getTag();
        }
        JSONObject jsonObject = data.get(position);
        holder.timeText.setText(jsonObject.optString("createtime"));
        holder.moneyText.setText(jsonObject.optString("amount") + "元");
        // A missing status reads as an empty string and so lands in the completed branch.
        String status = jsonObject.optString("refundstatus");
        // WAIT 处理中，REJECTED 已驳回，CANCELED 已取消（租车时取消），其余为已完成
        if (status.equals("WAIT")) {
            holder.statusText.setText("处理中");
            holder.statusText.setTextColor(parent.getResources().getColor(R.color.red));
        } else {
            if (status.equals("REJECTED")) {
                holder.statusText.setText("已驳回");
            } else if (status.equals("CANCELED")) {
                holder.statusText.setText("已取消");
            } else {
                holder.statusText.setText("已完成");
            }
            // The colour is reset here because a recycled view may still carry the red of a
            // pending row.
            holder.statusText.setTextColor(parent.getResources().getColor(R.color.colorText));
        }
        return convertView;
    }

    /**
     * Caches the three TextViews once per inflated row.
     */
    private static class RefundViewHolder {
        TextView timeText;
        TextView moneyText;
        TextView statusText;

        RefundViewHolder(View view) {
            timeText = (TextView) view.findViewById(R.id.tv_time);
            moneyText = (TextView) view.findViewById(R.id.tv_money);
            statusText = (TextView) view.findViewById(R.id.tv_status);
        }
    }
}
