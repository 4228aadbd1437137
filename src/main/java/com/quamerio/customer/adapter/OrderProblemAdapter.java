/*
 * Feeds grid cells for appeal types. setAppealTypes loads the names and their keys from a
 * JSONObject into two lists kept index for index, and getView shows the name at a position.
 * getProblemKeys lets the page turn a chosen cell position into its key. Each newly inflated cell
 * gets a background that switches with the selected state.
 */
package com.quamerio.customer.adapter;

import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamerio.customer.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 订单申诉类型（CustomGridView的格子），同CarProblemAdapter。
 * 格子背景随根View的selected切换；GridView布局时会重设selected，
 * 所以由页面在布局后选中pos位置的格子。
 */
public class OrderProblemAdapter extends BaseAdapter {
    private ArrayList<String> problems;
    private ArrayList<String> problemKeys;
    private int pos = -1;

    public void setPos(int pos) {
        this.pos = pos;
    }

    public OrderProblemAdapter() {
        problems = new ArrayList<>();
        problemKeys = new ArrayList<>();
    }

    /**
     * 先清空再按JSONObject的顺序加入，登录重试后再次调用不会重复。
     */
    public void setAppealTypes(JSONObject obj) {
        problems.clear();
        problemKeys.clear();
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String key = it.next();
            problemKeys.add(key);
            problems.add(obj.optString(key));
        }
    }

    /**
     * Returns the live list, so a later setAppealTypes also changes what a caller holding it sees.
     */
    public ArrayList<String> getProblemKeys() {
        return problemKeys;
    }

    @Override
    public int getCount() {
        return problems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        OrderProblemViewHolder holder;
        // The background is built only here, once per inflated cell. Recycled cells keep it and
        // only get new text.
        if (convertView == null) {
            // 与CarProblemAdapter同一个格子布局，背景换成随selected切换的
            convertView = View.inflate(parent.getContext(), R.layout.content_item_car_problem_activity, null);
            holder = new OrderProblemViewHolder(convertView);
            // 选中时用flow_bg_selected，否则flow_bg_normal
            Resources res = parent.getResources();
            // StateListDrawable uses the first entry whose states match. The selected entry must
            // therefore come before the empty state set, which matches every state.
            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[]{android.R.attr.state_selected}, res.getDrawable(R.drawable.flow_bg_selected));
            bg.addState(new int[]{}, res.getDrawable(R.drawable.flow_bg_normal));
            holder.problemText.setBackground(bg);
            convertView.setTag(holder);
        } else {
            holder = (OrderProblemViewHolder) convertView.getTag();
        }
        holder.problemText.setText(problems.get(position));
        return convertView;
    }

    public class OrderProblemViewHolder {
        TextView problemText;

        public OrderProblemViewHolder(View view) {
            problemText = (TextView) view.findViewById(R.id.tv_problem);
        }
    }
}
