/*
 * Adapter that fills a 4×4 GridView with a calculator-style keypad: ten digits, a dot, backspace,
 * minus, plus, clear and equals. A key's role is tied to its position, so the is...Key predicates
 * test fixed indices into mKeys, and together with getKey they let a tapped grid position be
 * classified. getView sizes each cell from the parent's height so that four rows fill the grid,
 * and colors the function keys with the primary color.
 */
package com.taltetro.acquiringmoney.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltetro.acquiringmoney.R;
import com.taltetro.utils.DensityUtil;

/**
 * GridView键盘适配器
 */

public class GridViewKeyboardAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Row-major keypad layout. The predicates below hard-code positions in this array (3
     * backspace, 7 minus, 11 plus, 12 zero, 13 dot, 14 clear, 15 equals), as does the color check
     * in getView, so reordering keys means updating all of them.
     */
    private String[] mKeys = {"7", "8", "9", "←",
                              "4", "5", "6", "－",
                              "1", "2", "3", "＋",
                              "0", ".", "C", "＝"};

    public GridViewKeyboardAdapter(Context context){
        mContext = context;
    }

    public String getKey(int index){
        // An index outside 0..15 returns an empty string instead of throwing, e.g. getKey(16) or
        // getKey(-1) both give "".
        if(index >= 0 && index <= mKeys.length - 1){
            return mKeys[index];
        }
        return "";
    }

    public boolean isNumberKey(int index){
        boolean result = false;
        // A key counts as a number when it is none of the six function keys, so zero at 12 is a
        // number key too. Any index outside 0..15 also returns true, since no function predicate
        // matches it.
        if(!isBackspaceKey(index) && !isClearKey(index) && !isDotKey(index) && !isAddKey(index) && !isDecKey(index) && !isEqualKey(index)){
            result = true;
        }
        return result;
    }

    public boolean isBackspaceKey(int index){
        boolean result = false;
        if(index == 3){
            result = true;
        }
        return result;
    }

    public boolean isDecKey(int index){
        boolean result = false;
        if(index == 7){
            result = true;
        }
        return result;
    }

    public boolean isAddKey(int index){
        boolean result = false;
        if(index == 11){
            result = true;
        }
        return result;
    }

    public boolean isZeroKey(int index){
        boolean result = false;
        // Only index 12; any index that passes this also passes isNumberKey.
        if(index == 12){
            result = true;
        }
        return result;
    }

    public boolean isDotKey(int index){
        boolean result = false;
        if(index == 13){
            result = true;
        }
        return result;
    }

    public boolean isClearKey(int index){
        boolean result = false;
        if(index == 14){
            result = true;
        }
        return result;
    }

    public boolean isEqualKey(int index){
        boolean result = false;
        if(index == 15){
            result = true;
        }
        return result;
    }

    @Override
    public int getCount() {
        return mKeys.length;
    }

    @Override
    public Object getItem(int i) {
        // Unlike getKey, this indexes the array directly and throws for a position outside 0..15.
        return mKeys[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder = null;
        if(convertView == null){
            // Inflated without a parent, so the XML root's layout params are dropped;
            // setLayoutParams below supplies them instead.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cell_gridview_keyboard, null);
            holder = new Holder();
            holder.textViewKeyName = (TextView)convertView.findViewById(R.id.textViewKeyName);
            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }

        // Cell height is the grid height minus 8dp of padding at the top and bottom, split over
        // four rows, minus 8dp of spacing per row. For example, with a 1000px grid where 8dp is
        // 24px: (1000 - 48) / 4 - 24 = 214px.
        int height = (parent.getHeight() - DensityUtil.dip2px(mContext, 8) * 2) / 4 - DensityUtil.dip2px(mContext, 8);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                height
        );
        convertView.setLayoutParams(lp);

        // The same five positions as the backspace, minus, plus, clear and equals predicates;
        // digits and the dot stay black.
        if(position == 3 || position == 7 || position == 11 || position == 14 || position == 15){
            holder.textViewKeyName.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        } else {
            holder.textViewKeyName.setTextColor(Color.BLACK);
        }

        holder.textViewKeyName.setText(mKeys[position]);

        // setElevation exists only from Lollipop, so older devices draw the cell flat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            convertView.setElevation(2);
        }
        return convertView;
    }

    private class Holder {
        TextView textViewKeyName;
    }
}
