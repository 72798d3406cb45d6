/*
 * Adapter for the transaction query list, which shows three sections in one ListView: one row per
 * bill in mBills, then a single heading row, then one row per operator total in mBillTotalInfos.
 * getCount adds one for the heading, and getView picks the section by comparing the position with
 * mBills.size(). Only bill rows get a click listener, which forwards the position to the delegate.
 * mSelectIndex is set from outside and highlights one row. Both lists are read on every getCount
 * and getView call, so the counts and rows follow their current contents.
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
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.model.Enums;
import com.taltetro.acquiringmoney.model.TransactionBill;
import com.taltetro.utils.NumberUtil;

import java.util.ArrayList;

/**
 * 交易明细ListView适配器
 */
public class ListViewTransactionQueryAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<TransactionBill> mBills;
    private ArrayList<TransactionBill> mBillTotalInfos;
    /**
     * -1 means no row is highlighted, since no position is negative.
     */
    private int mSelectIndex = -1;

    public ListViewTransactionQueryAdapter(Context context, ArrayList<TransactionBill> bills, ArrayList<TransactionBill> billTotalInfos){
        this.mContext = context;
        this.mBills = bills;
        this.mBillTotalInfos = billTotalInfos;
    }

    /**
     * Receives taps on bill rows only; while it is null, taps are ignored.
     */
    private ListViewTransactionQueryAdapterDelegate mDelegate;
    public void setDelegate(ListViewTransactionQueryAdapterDelegate delegate){
        this.mDelegate = delegate;
    }

    public void setSelectIndex(int selectIndex){
        this.mSelectIndex = selectIndex;
    }

    public int getSelectIndex(){
        return this.mSelectIndex;
    }

    @Override
    public int getCount() {
        // Bills, plus one heading row, plus totals. For example, 3 bills and 2 operator totals
        // give 6 rows, with the heading at position 3 and the totals at 4 and 5.
        return mBills.size() + mBillTotalInfos.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a bill; the bill must be looked up in the lists.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // Recycled views keep their Holder in the tag and still carry the previous row's state.
        // This is why every branch below sets layoutBillInfo visibility, the payment text and the
        // click listener, and why the background is set for every row.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cell_listview_transaction_query, null);
            holder = new Holder();
            holder.textViewDate = (TextView)convertView.findViewById(R.id.textViewDate);
            holder.textViewOperator = (TextView)convertView.findViewById(R.id.textViewOperator);
            holder.textViewAmount = (TextView)convertView.findViewById(R.id.textViewAmount);
            holder.textViewPayway = (TextView)convertView.findViewById(R.id.textViewPayway);
            holder.layoutBillInfo = convertView.findViewById(R.id.layoutBillInfo);
            holder.textViewBillNo = (TextView)convertView.findViewById(R.id.textViewBillNo);
            holder.textViewStatus = (TextView)convertView.findViewById(R.id.textViewStatus);
            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }

        if(position < mBills.size()){
            TransactionBill bill = mBills.get(position);
            holder.textViewDate.setText(bill.operateDate);
            // getOperatorName falls back to the code itself when no operator row matches.
            holder.textViewOperator.setText(DatabaseManager.getOperatorName(bill.operatorCode));
            holder.textViewAmount.setText(NumberUtil.stringFromDouble(bill.amount));

            // A bill with an empty operateDate hides the payment, number and status area.
            if(!bill.operateDate.isEmpty()){
                holder.layoutBillInfo.setVisibility(View.VISIBLE);
                // ZFB and SZF both show as 支付宝; any other payment way shows as 微信.
                holder.textViewPayway.setText(bill.paymentWay == Enums.PaymentWay.ZFB.getValue() || bill.paymentWay == Enums.PaymentWay.SZF.getValue() ? "支付宝" : "微信");
                holder.textViewBillNo.setText(String.format("NO.%s", bill.billNo));
                // Status 0 shows nothing, 2 shows 退款单, and every other value shows 已退款.
                if(bill.status == 0){
                    holder.textViewStatus.setText("");
                } else if(bill.status == 2){
                    holder.textViewStatus.setText("退款单");
                } else {
                    holder.textViewStatus.setText("已退款");
                }
            } else {
                holder.layoutBillInfo.setVisibility(View.GONE);
                holder.textViewPayway.setText("");
            }

            // The listener captures the final position and is replaced on every bind, so a
            // recycled row never reports an older position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mDelegate != null){
                        mDelegate.didClickItem(position);
                    }
                }
            });
        } else {
            // The heading row at position mBills.size() shows column labels and takes no clicks.
            if(position == mBills.size()){
                holder.layoutBillInfo.setVisibility(View.GONE);
                holder.textViewPayway.setText("");
                holder.textViewDate.setText("合计");
                holder.textViewOperator.setText("操作员");
                holder.textViewAmount.setText("金额");
                convertView.setOnClickListener(null);
            } else {
                // Totals start one past the heading, so position mBills.size() + 1 maps to index
                // 0.
                TransactionBill bill = mBillTotalInfos.get(position - mBills.size() - 1);
                holder.textViewDate.setText(bill.operateDate);
                holder.textViewOperator.setText(DatabaseManager.getOperatorName(bill.operatorCode));
                holder.textViewAmount.setText(NumberUtil.stringFromDouble(bill.amount));
                holder.layoutBillInfo.setVisibility(View.GONE);
                holder.textViewPayway.setText("");
                // Clears the date set three lines above, so total rows show only the operator and
                // the amount.
                holder.textViewDate.setText("");
                convertView.setOnClickListener(null);
            }
        }

        // This runs for every row type, so the heading or a total is highlighted too if
        // mSelectIndex points at it. Other rows get 0x00FFFFFF, which is fully transparent because
        // its alpha is zero, so a recycled highlighted view is reset.
        if(position == mSelectIndex){
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimaryLight));
        } else {
            convertView.setBackgroundColor(0x00FFFFFF);
        }
        return convertView;
    }

    private class Holder {
        TextView textViewDate;
        TextView textViewOperator;
        TextView textViewAmount;
        TextView textViewPayway;
        View layoutBillInfo;
        TextView textViewBillNo;
        TextView textViewStatus;
    }

    /**
     * The index passed to didClickItem is the list position, which for bill rows equals the index
     * into mBills.
     */
    public interface ListViewTransactionQueryAdapterDelegate{
        void didClickItem(int index);
    }
}
