/*
 * Shows account log rows from JSON objects. Each row gets a type label looked up in
 * accountLogTypes by referencetype, plus the createtime text. It also gets an amount: the deposit
 * when that parses to a non-zero number, otherwise cashbalance plus voucher, with the account
 * label chosen to match. refresh swaps the backing list and addData appends to it, and both then
 * notify observers.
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

public class CardRecAdapter extends BaseAdapter {

    private ArrayList<JSONObject> data;
    /**
     * Maps referencetype codes to display labels; while it is null, the type view is never
     * written.
     */
    private JSONObject accountLogTypes;

    private LayoutInflater mInflater;

    public void setAccountLogTypes(JSONObject accountLogTypes) {
        this.accountLogTypes = accountLogTypes;
    }

    public CardRecAdapter(Context context, ArrayList<JSONObject> data) {
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public int getCount() {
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
     * Appends in order to the current list and notifies only when the batch is non-empty.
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
        CardRecViewHolder holder;
        if (convertView == null) {
            // Child views are looked up once per inflated row and kept in the tag holder for
            // reuse.
            convertView = mInflater.inflate(R.layout.recycler_pay_record, null);
            holder = new CardRecViewHolder();
            holder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            holder.moneyText = (TextView) convertView.findViewById(R.id.tv_money);
            holder.accountText = (TextView) convertView.findViewById(R.id.tv_acount);
            convertView.setTag(holder);
        } else {
            holder = (CardRecViewHolder) convertView.getTag();
        }
        JSONObject jsonObject = data.get(position);
        String cashbalance = jsonObject.optString("cashbalance");
        String deposit = jsonObject.optString("deposit");
        String voucher = jsonObject.optString("voucher");

        String time = jsonObject.optString("createtime");
        String type = jsonObject.optString("referencetype");
        // Without a mapping, a recycled row keeps its previous type text; a code missing from the
        // mapping gets optString's default value.
        if (accountLogTypes != null) {
            String newtype = accountLogTypes.optString(type);
            holder.typeText.setText(newtype);
        }
        holder.timeText.setText(time);
        // The deposit must parse as a number or NumberFormatException ends the bind. cashbalance
        // and voucher are parsed only when the deposit is zero, e.g. deposit 0.00, cashbalance 5.5
        // and voucher 2 give 7.5元 on the rental account.
        if (Double.parseDouble(deposit) != 0) {
            holder.accountText.setText("保证金账户");
            // The deposit string is shown exactly as received, keeping its original digits.
            holder.moneyText.setText(deposit + "元");
        } else {
            double distribution = Double.parseDouble(cashbalance) + Double.parseDouble(voucher);
            holder.accountText.setText("租金账户");
            // The sum is a double printed by string concatenation. For example, 5 plus 2 shows as
            // 7.0元, and 0.1 plus 0.2 shows as 0.30000000000000004元.
            holder.moneyText.setText(distribution + "元");
        }
        return convertView;
    }

    public final class CardRecViewHolder {
        public TextView typeText;
        public TextView timeText;
        public TextView moneyText;
        public TextView accountText;
    }
}
