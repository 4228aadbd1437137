/*
 * Binds trip rows from a list of JSONObjects, reusing inflated views through a holder kept in the
 * tag. Each bind fills bike code, order number and start time. It derives the usage time from
 * starttime and endtime through TimeUtil, and the paid amount from totalamount minus discount
 * through DataUtil.
 */
package com.quamerio.customer.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quamerio.customer.R;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.TimeUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 我的行程：每行显示车号、订单号、开始时间、用车时长和实付金额。
 */
public class OrderAdapter extends DataListAdapter<JSONObject> {

    public OrderAdapter(Context context, ArrayList<JSONObject> data) {
        super(context, data);
    }

    /**
     * 返回一个在指定的位置显示的数据的视图。
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        Log.v("MyListViewBase", "getView " + position + " " + convertView);
        OrderViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_rent_record, null);
            holder = new OrderViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (OrderViewHolder) convertView.getTag();
        }
        JSONObject jsonObject = data.get(position);
        holder.plateText.setText("车号：" + jsonObject.optString("bikecode"));
        holder.orderNoText.setText("订单号：" + jsonObject.optString("orderno"));
        holder.timeText.setText(jsonObject.optString("starttime"));
        // Set on every bind, so a recycled row always shows the same time colour.
        holder.timeText.setTextColor(parent.getResources().getColor(R.color.rent_record_time));
        // 用车时长，与点击行时一样：有剩余秒数时分钟进一
        long[] counts = TimeUtil.getCountdown(jsonObject.optString("starttime"), jsonObject.optString("endtime"));
        // The second argument is chosen from counts[3]: for example 20 passes 1, and 0 passes 0.
        holder.useTimeText.setText("用时：" + TimeUtil.formatMinutes(counts, counts[3] > 0 ? 1 : 0));
        // 实付 = 总价 - 优惠（""或"0"为无优惠）
        double money = jsonObject.optDouble("totalamount", 0) - jsonObject.optDouble("discount", 0);
        holder.moneyText.setText("¥" + DataUtil.formatNumber(money, 2));
        return convertView;
    }

    /**
     * Caches the five TextViews once per inflated row.
     */
    private static class OrderViewHolder {
        TextView plateText;
        TextView orderNoText;
        TextView timeText;
        TextView useTimeText;
        TextView moneyText;

        OrderViewHolder(View view) {
            plateText = (TextView) view.findViewById(R.id.tv_bikeid);
            orderNoText = (TextView) view.findViewById(R.id.tv_orderno);
            timeText = (TextView) view.findViewById(R.id.tv_time);
            useTimeText = (TextView) view.findViewById(R.id.tv_use_time);
            moneyText = (TextView) view.findViewById(R.id.tv_money);
        }
    }
}
