package com.quamerio.customer.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quamerio.customer.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 优惠券历史（已使用、已过期）：行与VoucherAdapter相同，置灰并显示状态。
 */
public class VoucherHistoryAdapter extends BaseAdapter {

    private ArrayList<JSONObject> data;

    private LayoutInflater mInflater;

    public VoucherHistoryAdapter(Context context, ArrayList<JSONObject> data) {
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void refresh(ArrayList<JSONObject> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void addData(ArrayList<JSONObject> data) {
        if (data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                this.data.add(data.get(i));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 返回一个在指定的位置显示的数据的视图。
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.v("MyListViewBase", "getView " + position + " " + convertView);
        VoucherAdapter.VoucherViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_voucher, null);
            holder = new VoucherAdapter.VoucherViewHolder(convertView);
            int grey = parent.getResources().getColor(R.color.icons);
            holder.moneyText.setTextColor(grey);
            holder.nameText.setTextColor(grey);
            holder.statusText.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (VoucherAdapter.VoucherViewHolder) convertView.getTag();
        }
        JSONObject jsonObject = data.get(position);
        holder.moneyText.setText(jsonObject.optString("amount") + "元");
        holder.nameText.setText(jsonObject.optString("couponname"));
        holder.timeText.setText("有效期至：" + jsonObject.optString("endtime"));
        // status：USED 已使用，其余（EXPIRED）已过期
        holder.statusText.setText(jsonObject.optString("status").equals("USED") ? "已使用" : "已过期");
        return convertView;
    }
}
