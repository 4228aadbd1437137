/*
 * Binds credit log rows from JSON objects. Each row shows a type label looked up in
 * accountLogTypes by logtype, the createtime text, and the credit value followed by 分. Every entry
 * in the backing list becomes a row. The list is held by reference, replaced by refresh and
 * appended to by addData, and each of those then notifies observers.
 */
package com.quamerio.customer.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamerio.customer.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class CreditRecord2Adapter extends BaseAdapter {

    private ArrayList<JSONObject> data;
    /**
     * Maps logtype codes to labels; when it is null, the type view is left untouched.
     */
    private JSONObject accountLogTypes;

    private LayoutInflater mInflater;

    public void setAccountLogTypes(JSONObject accountLogTypes) {
        this.accountLogTypes = accountLogTypes;
    }

    public CreditRecord2Adapter(Context context, ArrayList<JSONObject> data) {
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public int getCount() {
        // Every entry gets a row, unlike CreditRecordAdapter, which caps its count at two.
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void refresh(ArrayList<JSONObject> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Adds each new entry to the end in order; an empty batch returns without notifying.
     */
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
    public View getView(int position, View convertView, final ViewGroup group) {
        Log.v("MyListViewBase", "getView " + position + " " + convertView);
        CreditRecord2ViewHolder holder;
        if (convertView == null) {
            // A fresh row is inflated and its three text views are cached in a holder tag;
            // recycled rows reuse that holder.
            convertView = mInflater.inflate(R.layout.recycler_credit_record, null);
            holder = new CreditRecord2ViewHolder();
            holder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            holder.moneyText = (TextView) convertView.findViewById(R.id.tv_money);
            convertView.setTag(holder);
        } else {
            holder = (CreditRecord2ViewHolder) convertView.getTag();
        }
        JSONObject jsonObject = data.get(position);
        String credit = jsonObject.optString("credit");


        String time = jsonObject.optString("createtime");
        String type = jsonObject.optString("logtype");
        // Without a mapping, a recycled row keeps the previous type text; an unmapped code shows
        // optString's default.
        if (accountLogTypes != null) {
            String newtype = accountLogTypes.optString(type);
            holder.typeText.setText(newtype);
        }
        holder.timeText.setText(time);
        // The credit is shown unparsed, so the JSON text appears as-is, e.g. -5 becomes -5分.
        holder.moneyText.setText(credit + "分");
        return convertView;
    }

    public final class CreditRecord2ViewHolder {
        public TextView typeText;
        public TextView timeText;
        public TextView moneyText;
    }
}
