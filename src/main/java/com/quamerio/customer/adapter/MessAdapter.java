/*
 * Binds announcement rows from a list of JSONObjects. Each row reuses its inflated view through a
 * holder kept in the view's tag, then fills title and content. The deadline line and the details
 * link are shown or hidden from the row's fields.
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
 * 活动中心公告：每行显示标题、内容（最多两行）、截止时间，有链接的显示“查看详情”。
 */
public class MessAdapter extends DataListAdapter<JSONObject> {

    public MessAdapter(Context context, ArrayList<JSONObject> data) {
        super(context, data);
    }

    /**
     * 返回一个在指定的位置显示的数据的视图。
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.v("MyListViewBase", "getView " + position + " " + convertView);
        MessViewHolder holder;
        // A view is inflated and its holder built only when there is no view to recycle; a
        // recycled view hands back the holder stored in its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_mess, null);
            holder = new MessViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MessViewHolder) convertView.getTag();
        }
        JSONObject jsonObject = data.get(position);
        holder.titleText.setText(jsonObject.optString("title"));
        holder.contentText.setText(jsonObject.optString("content"));
        String expiredTime = jsonObject.optString("expiredtime");
        // optString gives an empty string for a missing key, so a row with no expiredtime hides
        // the deadline. Both branches set visibility because a recycled view may still carry the
        // other state.
        if (expiredTime.equals("")) {
            holder.timeText.setVisibility(View.GONE);
        } else {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText("截止时间：" + expiredTime);
        }
        // 有链接的公告点击打开网页
        holder.linkText.setVisibility(jsonObject.optString("linkurl").equals("") ? View.GONE : View.VISIBLE);
        return convertView;
    }

    /**
     * Caches the four TextViews so they are looked up once per inflated row, not on every bind.
     */
    private static class MessViewHolder {
        TextView titleText;
        TextView contentText;
        TextView timeText;
        TextView linkText;

        MessViewHolder(View view) {
            titleText = (TextView) view.findViewById(R.id.tv_title);
            contentText = (TextView) view.findViewById(R.id.tv_content);
            timeText = (TextView) view.findViewById(R.id.tv_time);
            linkText = (TextView) view.findViewById(R.id.tv_link);
        }
    }
}
