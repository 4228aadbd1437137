/*
 * Base for the list adapters that follow. It holds one list and a LayoutInflater, and answers
 * count and item lookups from that list. Each subclass writes only getView, inflating rows with
 * mInflater and reading rows from data by position.
 */
package com.quamerio.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 列表适配器的公共部分：持有数据和inflater，刷新、追加数据。
 * 子类只写getView和自己的ViewHolder。
 */
public abstract class DataListAdapter<T> extends BaseAdapter {

    /**
     * Must not be null, because getCount and getItem call it directly. getData returns this same
     * list, not a copy.
     */
    protected ArrayList<T> data;

    protected LayoutInflater mInflater;

    public ArrayList<T> getData() {
        return data;
    }

    public DataListAdapter(Context context, ArrayList<T> data) {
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

    /**
     * Keeps the caller's list object itself, so later addData calls add to that list.
     */
    public void refresh(ArrayList<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * An empty list leaves the data unchanged and skips the redraw.
     */
    public void addData(ArrayList<T> data) {
        if (data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                this.data.add(data.get(i));
            }
            notifyDataSetChanged();
        }
    }
}
