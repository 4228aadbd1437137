/*
 * Feeds a list view with appeal records held as JSON objects. Each row shows the order number, the
 * first ten characters of the creation time and the bike code. It also shows a status label and
 * colour picked from appealstatus, and a detail button that opens AppealDetailActivity with that
 * record's fields as extras. The list given to the constructor is kept by reference. refresh swaps
 * it out and addData appends to it, and both then notify observers so the view redraws.
 */
package com.quamerio.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.quamerio.customer.R;
import com.quamerio.customer.main.AppealDetailActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class AppealRequestAdapter extends BaseAdapter {

    /**
     * Held by reference, so edits callers make to this list appear after the next
     * notifyDataSetChanged.
     */
    private ArrayList<JSONObject> data;

    /**
     * Not set by the constructor; it is filled from the parent view group only when a detail
     * button is clicked.
     */
    private Context context;
    private LayoutInflater mInflater;

    public ArrayList<JSONObject> getData() {
        return data;
    }

    public AppealRequestAdapter(Context context, ArrayList<JSONObject> data) {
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Replaces the list rather than copying it; passing null makes the next getCount throw
     * NullPointerException.
     */
    public void refresh(ArrayList<JSONObject> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Appends each element to the current list in order, and notifies only for a non-empty batch,
     * so an empty page causes no redraw.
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
    public View getView(int position, View convertView, final ViewGroup parent) {
        AppealViewHolder holder;
        // A fresh row is inflated with a null root and gets a holder stored in its tag. Recycled
        // rows take that holder back and skip the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.content_item_appeal_activity, null);
            holder = new AppealViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AppealViewHolder) convertView.getTag();
        }
        JSONObject jsonObject = data.get(position);

        final String plate = jsonObject.optString("bikecode");
        final String createTime = jsonObject.optString("createtime");
        final String orderNo = jsonObject.optString("orderno");
        final String appealStatus = jsonObject.optString("appealstatus");
        holder.orderNoText.setText("订单号：" + orderNo);
        // Keeps characters 0 to 9 only; a 19-character value shows its first 10, and a value
        // shorter than 10 characters throws StringIndexOutOfBoundsException.
        holder.createTimeText.setText("提交时间：" + createTime.substring(0, 10).trim());
        holder.plateText.setText("车号：" + plate);

        // Only WAIT, CONFIRMED and REJECTED write the result and status views; for any other value
        // a recycled row keeps whatever it showed before.
        if (appealStatus.equals("WAIT")) {
            holder.resultText.setText("待处理");
            holder.resultText.setTextColor(parent.getResources().getColor(R.color.red));
            holder.statusText.setText(R.string.tv_status_wait);
        } else if (appealStatus.equals("CONFIRMED")) {
            holder.resultText.setText("已处理");
            holder.resultText.setTextColor(parent.getResources().getColor(R.color.colorText));
            holder.statusText.setText(R.string.tv_status_done);
        } else if (appealStatus.equals("REJECTED")) {
            holder.resultText.setText("已驳回");
            holder.resultText.setTextColor(parent.getResources().getColor(R.color.colorText));
            holder.statusText.setText(R.string.tv_status_reject);
        }
        // These values are read at bind time and captured by the listener. Each bind installs a
        // new listener, so a recycled button opens the detail screen for its current row.
        final String appealType = jsonObject.optString("appealtype");
        final String reason = jsonObject.optString("reason");
        final String appealTime = jsonObject.optString("appealtime");
        final String remark = jsonObject.optString("remark");
        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is taken from the parent at click time because the constructor keeps
                // only an inflater.
                context = parent.getContext();
                Intent intent = new Intent(context, AppealDetailActivity.class);
                intent.putExtra("createtime", createTime);
                intent.putExtra("orderno", orderNo);
                intent.putExtra("appealtype", appealType);
                intent.putExtra("reason", reason);
                intent.putExtra("appealtime", appealTime);
                intent.putExtra("appealstatus", appealStatus);
                intent.putExtra("remark", remark);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Caches the six child views of one row so that recycling avoids repeated lookups.
     */
    private static class AppealViewHolder {
        TextView plateText;
        TextView orderNoText;
        TextView createTimeText;
        TextView resultText;
        TextView statusText;
        Button detailButton;

        AppealViewHolder(View view) {
            bindViews(view);
        }

        private void bindViews(View view) {
            plateText = (TextView) view.findViewById(R.id.tv_bikeid);
            orderNoText = (TextView) view.findViewById(R.id.tv_orderno);
            createTimeText = (TextView) view.findViewById(R.id.tv_creat_time);
            resultText = (TextView) view.findViewById(R.id.tv_result);
            statusText = (TextView) view.findViewById(R.id.tv_status);
            detailButton = (Button) view.findViewById(R.id.tv_detail);
        }
    }

}
