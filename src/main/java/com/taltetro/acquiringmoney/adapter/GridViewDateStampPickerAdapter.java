/*
 * Feeds a GridView eight fixed date-range labels, using each array position as the item ID and
 * drawing cells with the keypad's cell layout.
 */
package com.taltetro.acquiringmoney.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltetro.acquiringmoney.R;

/**
 * GridView日期范围适配器
 */
public class GridViewDateStampPickerAdapter extends BaseAdapter {
    /**
     * The order is the one DateStampPickerDialogFragment.onItemClick switches on.
     */
    private Context mContext;
    /**
     * Position in this array is what getItemId returns and what a click reports.
     */
    private String[] mDateStamps = {"今天", "本周", "本月", "本季度",
                                    "昨天", "上周", "上月", "上季度"};

    public GridViewDateStampPickerAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mDateStamps.length;
    }

    @Override
    public Object getItem(int i) {
        return mDateStamps[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Reuses the keypad cell layout and its textViewKeyName; inflating with a null root is
            // why the lint warning is suppressed.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cell_gridview_keyboard, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.textViewKeyName);
        textView.setText(mDateStamps[position]);
        return convertView;
    }
}
