/*
 * Lists problem descriptions taken from a JSON object. setAppealTypes walks its keys, storing each
 * key in problemKeys and its string value in problems at the same index. Row n therefore matches
 * getProblemKeys().get(n). Rows show only the description text.
 */
package com.quamerio.customer.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamerio.customer.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class CarProblemAdapter extends BaseAdapter {
    private ArrayList<String> problems;
    private ArrayList<String> problemKeys;
    /**
     * Starts at -1 and changes only through setPos.
     */
    private int pos = -1;

    public void setPos(int pos) {
        this.pos = pos;
    }

    public CarProblemAdapter() {
        problems = new ArrayList<>();
        problemKeys = new ArrayList<>();
    }


    /**
     * Appends without clearing, so loading the same object twice lists every entry twice. The
     * order is whatever JSONObject.keys() yields. This method does not call notifyDataSetChanged,
     * so a view already showing the list is not told about the new rows.
     */
    public void setAppealTypes(JSONObject obj) {
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String key = it.next();
            problemKeys.add(key);
            problems.add(obj.optString(key));
        }
    }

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
        // The id equals the position, while getItem returns null for every row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CarProblemViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.content_item_car_problem_activity, null);
            holder = new CarProblemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CarProblemViewHolder) convertView.getTag();
        }
        // Row text comes from problems alone; the matching key stays in problemKeys at the same
        // index.
        holder.problemText.setText(problems.get(position));
        return convertView;
    }

    public class CarProblemViewHolder {
        TextView problemText;

        public CarProblemViewHolder(View view) {
            problemText = (TextView) view.findViewById(R.id.tv_problem);
        }
    }
}
