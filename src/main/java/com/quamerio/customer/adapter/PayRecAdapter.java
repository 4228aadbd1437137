/*
 * Binds ledger and recharge rows from a list of JSONObjects, reusing views through a holder in the
 * tag. A row with referencetype is a ledger row: it takes its type name from accountLogTypes and
 * its account and amount from deposit, or else from cashbalance plus voucher. Any other row is
 * shown as a recharge. setAccountLogTypes redraws the list.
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
 * 账户流水和充值记录：每行显示类型、时间、金额和所属账户。
 * 流水行（有referencetype）同CardRecAdapter；充值行没有这些字段，显示“充值”和金额。
 */
public class PayRecAdapter extends DataListAdapter<JSONObject> {

    /**
     * Null until setAccountLogTypes is called; ledger rows show an empty type until then.
     */
    private JSONObject accountLogTypes;

    /** 流水类型名称，可能在数据之后才到，所以设置后重绘 */
    public void setAccountLogTypes(JSONObject accountLogTypes) {
        this.accountLogTypes = accountLogTypes;
        notifyDataSetChanged();
    }

    public PayRecAdapter(Context context, ArrayList<JSONObject> data) {
        super(context, data);
    }

    /**
     * 返回一个在指定的位置显示的数据的视图。
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup group) {
        Log.v("MyListViewBase", "getView " + position + " " + convertView);
        PayRecViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.recycler_pay_record, null);
            holder = new PayRecViewHolder();
            holder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            holder.moneyText = (TextView) convertView.findViewById(R.id.tv_money);
            holder.accountText = (TextView) convertView.findViewById(R.id.tv_acount);
            convertView.setTag(holder);
        } else {
            holder = (PayRecViewHolder) convertView.getTag();
        }
        JSONObject jsonObject = data.get(position);
        holder.timeText.setText(jsonObject.optString("createtime"));
        // The kind of row depends only on whether the referencetype key is present.
        if (jsonObject.has("referencetype")) {
            // 账户流水
            String type = jsonObject.optString("referencetype");
            holder.typeText.setText(accountLogTypes != null ? accountLogTypes.optString(type) : "");
            // A non-zero deposit selects the deposit account and shows the deposit string as
            // given. Otherwise the amount is cashbalance plus voucher, with missing values
            // counting as 0. For example, 3.5 and 1 show as "4.5元", and 5 with no voucher shows as
            // "5.0元", because a double is joined to the text.
            if (jsonObject.optDouble("deposit", 0) != 0) {
                holder.accountText.setText("保证金账户");
                holder.moneyText.setText(jsonObject.optString("deposit") + "元");
            } else {
                double distribution = jsonObject.optDouble("cashbalance", 0) + jsonObject.optDouble("voucher", 0);
                holder.accountText.setText("租金账户");
                holder.moneyText.setText(distribution + "元");
            }
        } else {
            // 充值记录
            String amount = jsonObject.optString("totalamount");
            // Recharge rows take totalamount, falling back to amount when totalamount is missing
            // or empty.
            if (amount.equals("")) {
                amount = jsonObject.optString("amount");
            }
            holder.typeText.setText("充值");
            // Cleared because a recycled view may still show an account name from a ledger row.
            holder.accountText.setText("");
            holder.moneyText.setText(amount + "元");
        }
        return convertView;
    }

    public final class PayRecViewHolder {
        public TextView typeText;
        public TextView timeText;
        public TextView moneyText;
        public TextView accountText;
    }
}
