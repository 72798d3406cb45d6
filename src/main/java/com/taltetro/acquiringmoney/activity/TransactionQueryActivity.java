/*
 * Shows the locally stored transaction bills for a date range in a selectable list and lets the
 * operator refund the selected bill. init loads today's bills and totals into mBills and
 * mBillTotalInfos before setupUI hands those same list objects to the adapter, so every later
 * reload fills them in place and only needs notifyDataSetChanged. Picking a date from either text
 * view or from the menu's range dialog updates mFromDate and mToDate and reruns query. The refund
 * button checks the selection. onTransBack then checks the operator's grant and the bill status
 * and sends the bill down one of three remote refund paths by payment way. On success each path
 * writes a negative refund bill, marks the original, and reloads both lists.
 */
package com.taltetro.acquiringmoney.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.SiSSPayViewModel;
import com.taltetro.acquiringmoney.adapter.ListViewTransactionQueryAdapter;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.dialog.DateStampPickerDialogFragment;
import com.taltetro.acquiringmoney.model.AlipayInfoV2;
import com.taltetro.acquiringmoney.model.Enums;
import com.taltetro.acquiringmoney.model.Grant;
import com.taltetro.acquiringmoney.model.Operator;
import com.taltetro.acquiringmoney.model.SiSSPayRequestParam;
import com.taltetro.acquiringmoney.model.TransactionBill;
import com.taltetro.acquiringmoney.model.WxPayInfo;
import com.taltetro.acquiringmoney.model.WxPayReturnInfo;
import com.taltetro.utils.DateTimeUtil;
import com.taltetro.utils.ExtUtils;
import com.taltetro.utils.LibUtil;
import com.taltetro.utils.NumberUtil;
import com.taltetro.utils.SweetProgressDialog;
import com.taltetro.utils.urlsession.URLSession;
import com.taltetro.utils.urlsession.URLSessionResultCode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's delegate so that taps on rows come back here through didClickItem,
 * which stores the selection that the refund button later reads.
 */
public class TransactionQueryActivity extends BaseActivity implements ListViewTransactionQueryAdapter.ListViewTransactionQueryAdapterDelegate {

    /**
     * Bills shown in the list, shared by reference with the adapter. The adapter's selection index
     * points into this list, so the list must be reloaded only together with a selection reset or
     * a redraw.
     */
    private ArrayList<TransactionBill> mBills;
    /**
     * Per-range totals, also shared by reference with the adapter and refilled beside mBills on
     * every reload so the totals always match the listed bills.
     */
    private ArrayList<TransactionBill> mBillTotalInfos;
    /**
     * Day strings in "yyyy/MM/dd" form. Each query appends " 00:00" to the start and " 23:59" to
     * the end so that whole days are covered.
     */
    private String mFromDate;
    private String mToDate;
    private TextView mTextViewFromDate;
    private TextView mTextViewToDate;
    private ListView mListViewTransactionBill;
    private ListViewTransactionQueryAdapter mListViewTransactionQueryAdapter;

    // ----------------------------------------------------------------------------------
    // region - UI事件回调

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_query);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide();
            slide.setSlideEdge(Gravity.END);
            slide.setDuration(300);
            getWindow().setEnterTransition(slide);
        }

        // Any exception here is only printed, so an absent action bar does not stop the activity
        // from being created.
        try {getSupportActionBar().setElevation(0);} catch (Exception e) {e.printStackTrace();}
        centerActionBarTitle();
        setActionBarTitle("交易查询  ");
        // init must come before setupUI, because setupUI passes mBills and mBillTotalInfos to the
        // adapter and updateDateDisplay reads the date fields init sets.
        init();
        setupUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_bill_query_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home arrow behaves like the system back key.
            case android.R.id.home:
                onBackPressed();
                break;
            // The menu's date action opens the range picker, which sets both ends at once, unlike
            // the two single-date text views.
            case R.id.action_date:
                pickerDateStamp();
                break;
            default:
                break;
        }
        // The super result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void didClickItem(int position) {
        // Only records which row is selected and redraws so the adapter can show it. No refund
        // starts until the refund button is pressed.
        mListViewTransactionQueryAdapter.setSelectIndex(position);
        mListViewTransactionQueryAdapter.notifyDataSetChanged();
    }

    // endregion

    // ----------------------------------------------------------------------------------
    // region - 私有方法

    @SuppressLint("DefaultLocale")
    private void setupUI() {
        mTextViewFromDate = (TextView) findViewById(R.id.textViewFromDate);
        mTextViewToDate = (TextView) findViewById(R.id.textViewToDate);
        mTextViewFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date, not on the date currently shown.
                final Calendar c = Calendar.getInstance();
                new DatePickerDialog(TransactionQueryActivity.this, R.style.CustomDialogTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, so 1 is added: monthOfYear 0 becomes
                        // "01". The pattern yields the same "yyyy/MM/dd" shape that init produces,
                        // so the time suffixes in query join the same way.
                        mFromDate = String.format("%04d/%02d/%02d", year, monthOfYear+1, dayOfMonth);
                        updateDateDisplay();
                        // Each pick reloads at once, using whatever the other end of the range
                        // currently holds.
                        query();
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        mTextViewToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                new DatePickerDialog(TransactionQueryActivity.this, R.style.CustomDialogTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Same zero-based month shift as for the start date. This sets only the
                        // end of the range.
                        mToDate = String.format("%04d/%02d/%02d", year, monthOfYear+1, dayOfMonth);
                        updateDateDisplay();
                        query();
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        Button mButtonTransBack = (Button) findViewById(R.id.buttonTransBack);
        mButtonTransBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is -1 right after any query, so a reload always forces a new
                // selection. Only 0 through mBills.size()-1 proceeds to onTransBack, and anything
                // else shows an error dialog.
                int index = mListViewTransactionQueryAdapter.getSelectIndex();
                if (index >= 0 && index <= mBills.size() - 1) {
                    onTransBack(index);
                }
                else {
                    new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("请选中一个交易记录")
                            .show();
                }
            }
        });

        // The date fields were already filled by init, so the views show today's range before any
        // query runs.
        updateDateDisplay();
        mListViewTransactionBill = (ListView) findViewById(R.id.listViewTransactionBill);
        // The adapter receives the live lists, not copies made here, which is why the
        // refill-then-notify pattern used elsewhere works.
        mListViewTransactionQueryAdapter = new ListViewTransactionQueryAdapter(this, mBills, mBillTotalInfos);
        mListViewTransactionBill.setAdapter(mListViewTransactionQueryAdapter);
        mListViewTransactionQueryAdapter.setDelegate(this);
    }

    /**
     * Creates both lists and sets the range to today through today, then fills the lists before
     * any view exists.
     */
    private void init() {
        mBills = new ArrayList<>();
        mBillTotalInfos = new ArrayList<>();
        mFromDate = DateTimeUtil.stringFromCurrentDate("yyyy/MM/dd");
        mToDate = mFromDate;

        DatabaseManager.queryTransactionBills(mBills, mFromDate + " 00:00", mToDate + " 23:59");
        DatabaseManager.queryTransactionBillTotals(mBillTotalInfos, mFromDate + " 00:00", mToDate + " 23:59");
    }

    private void updateDateDisplay() {
        mTextViewFromDate.setText(mFromDate);
        mTextViewToDate.setText(mToDate);
    }

    /**
     * The dialog fragment reports a begin and end string that are stored as given. query assumes
     * they use the "yyyy/MM/dd" shape.
     */
    private void pickerDateStamp() {
        DateStampPickerDialogFragment dialogFragment = new DateStampPickerDialogFragment();
        dialogFragment.setDelegate(new DateStampPickerDialogFragment.DateStampPickerDialogFragmentDelegate() {
            @Override
            public void didSelectDateStamp(String beginDate, String endDate) {
                mFromDate = beginDate;
                mToDate = endDate;
                updateDateDisplay();
                query();
            }
        });
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Refills both shared lists for the current range, then resets the list position and the
     * adapter selection to -1. This keeps an old index from pointing at a different bill in the
     * new data before the redraw.
     */
    private void query() {
        DatabaseManager.queryTransactionBills(mBills, mFromDate + " 00:00", mToDate + " 23:59");
        DatabaseManager.queryTransactionBillTotals(mBillTotalInfos, mFromDate + " 00:00", mToDate + " 23:59");
        mListViewTransactionBill.setSelection(-1);
        mListViewTransactionQueryAdapter.setSelectIndex(-1);
        mListViewTransactionQueryAdapter.notifyDataSetChanged();
    }

    /**
     * Checks run in this order: operator grant, then bill status, then payment way. A missing
     * grant stops the refund before the bill is even read.
     */
    private void onTransBack(int index) {
        // The code of the logged-in operator comes from the system parameters, with the shown
        // default when none is stored. It is also stamped on refund bills below.
        String code = DatabaseManager.getSystemParam("loginUser", "1001");
        Operator operator = DatabaseManager.getOperator(this, code);
        if (!Grant.hasGrant(operator.grant, Grant.kGrantReturnBill)) {
            new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("退款失败")
                    .setContentText("您没有退款权限")
                    .show();
            return;
        }

        TransactionBill bill = mBills.get(index);
        // Status 1 is what the refund callbacks below set on an original after it has been
        // refunded, and status 2 is set on the refund records themselves. Both are refused here.
        if (bill.status == 1) {
            new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("退款失败")
                    .setContentText("当前交易单已退款，不能重复操作")
                    .show();
        }
        else if (bill.status == 2) {
            new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("退款失败")
                    .setContentText("当前交易单为退款单，不能退款")
                    .show();
        }
        else if (bill.paymentWay == Enums.PaymentWay.WX.getValue()) {
            backToWx(index);
        }
        else if (bill.paymentWay == Enums.PaymentWay.ZFB.getValue()) {
            backToAliPay(index);
        }
        else if (bill.paymentWay == Enums.PaymentWay.SZF.getValue()) {
            sissPayRefund(index);
        }
        else if (bill.paymentWay == Enums.PaymentWay.SWX.getValue()) {
            sissPayRefund(index);
        }
    }

    /**
     * Builds a refund request for a WX bill, posts it, and on a double success code records the
     * refund locally.
     */
    private void backToWx(int index) {
        final TransactionBill bill = mBills.get(index);
        WxPayInfo payInfo = new WxPayInfo();
        payInfo.appid = "";
        payInfo.sub_appid = "";
        payInfo.mch_id = "";
        // The sub-merchant id is stored in the system parameters and passed through
        // LibUtil.Decrypt before use.
        payInfo.sub_mch_id = new LibUtil(this).Decrypt(DatabaseManager.getSystemParam("wxPaySubMchId", ""));
        payInfo.device_info = "";
        payInfo.sign = "";
        String branchName = DatabaseManager.getSystemParam("branchName", "");
        // The request body gets the branch name appended when one is stored. Otherwise it is just
        // the plain refund label.
        if (!TextUtils.isEmpty(branchName)) {
            payInfo.body = "退款-" + branchName;
        }
        else {
            payInfo.body = "退款";
        }
        payInfo.detail = "";
        payInfo.attach = "";
        payInfo.out_trade_no = bill.billNo;
        payInfo.nonce_str = ExtUtils.getRandomString(30);
        // The stored amount is converted to integer cents with rounding. For example 12.34 × 100
        // gives 1233.9999… in double arithmetic, which a plain cast would cut to 1233, while
        // Math.round gives 1234.
        payInfo.total_fee = (int) Math.round(bill.amount * 100);
        payInfo.fee_type = "";
        payInfo.spbill_create_ip = "";
        payInfo.time_start = "";
        payInfo.time_expire = "";
        payInfo.goods_tag = "";
        payInfo.auth_code = "";
        payInfo.key = "";
        // 退款单号：当前时间后补随机数字至20位
        String no = DateTimeUtil.stringFromCurrentDate("yyyyMMddHHmmss");
        // The "yyyyMMddHHmmss" stamp is 14 characters, so len is 6 and six random digits make a
        // 20-character refund number. Two refunds in the same second can then differ only by those
        // digits.
        int len = 20 - no.length();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            builder.append(String.valueOf(new Random().nextInt(10)));
        }
        no += builder.toString();
        payInfo.out_refund_no = no;
        // The refund fee equals total_fee, so this path always refunds the whole bill.
        payInfo.refund_fee = (int) Math.round(bill.amount * 100);
        payInfo.app_name = "示例PAY-Android";
        payInfo.softdog_id = "00000000";
        payInfo.notify_url = "www.merchant.example";
        payInfo.sell_way = "A";
        payInfo.branch_no = "";
        payInfo.wxpay_serverip = "";
        payInfo.cus_name = "";
        payInfo.flow_no = "";

        String sp = "\n";
        // Six fields are joined by "\n" in this fixed order, including bill.billNo, which is the
        // same value as out_trade_no. LibUtil.RsaEncrypt turns them into request_data, which is
        // sent inside the JSON body.
        String reqData = payInfo.appid + sp +
                payInfo.mch_id + sp +
                payInfo.sub_mch_id + sp +
                payInfo.key + sp +
                bill.billNo + sp +
                String.valueOf(payInfo.total_fee);
        payInfo.request_data = new LibUtil(this).RsaEncrypt(reqData);

        String url = "http://pay.example:18916/wxpay/refund";

        // A non-cancelable progress dialog blocks the screen until the callback dismisses it, so a
        // second refund cannot be started meanwhile.
        final SweetAlertDialog progressDialog = new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText("请稍候");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // new Handler() binds to the main thread's looper here. The callback touches dialogs and
        // the shared lists.
        URLSession.shareInstance().startPostTask(url, payInfo.toJson(), new Handler(), (resultCode, responseData, errMessage) -> {
            progressDialog.dismiss();
            // A NETWORK_EXCEPTION is titled "result unknown" rather than "failed", and any other
            // non-success code is titled as failed. Neither case changes local data.
            if (resultCode != URLSessionResultCode.SUCCESS) {
                new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(resultCode == URLSessionResultCode.NETWORK_EXCEPTION ? "退款结果未知" : "退款失败")
                        .setContentText(errMessage)
                        .show();
            } else {
                // The reply is checked at two levels: return_code first, then result_code. The
                // refund is recorded only when both equal "SUCCESS", ignoring case.
                WxPayReturnInfo response = new Gson().fromJson(responseData.toString(), WxPayReturnInfo.class);
                if (!response.return_code.equalsIgnoreCase("SUCCESS")) {
                    new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("退款失败")
                            .setContentText(response.return_msg)
                            .show();
                } else {
                    if (!response.result_code.equalsIgnoreCase("SUCCESS")) {
                        // A null err_code_des becomes an empty string, so the dialog gets no null
                        // content.
                        String s = response.err_code_des == null ?"":response.err_code_des;
                        new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("退款失败")
                                .setContentText(s)
                                .show();
                    } else {
                        new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("退款成功")
                                .show();

                        // The refund record takes out_refund_no as its bill number and keeps the
                        // original transaction number. Its amount is negated so that range totals
                        // net the sale and the refund, and its status is 2.
                        TransactionBill returnBill = new TransactionBill();
                        returnBill.billNo = payInfo.out_refund_no;
                        returnBill.transactionNo = bill.transactionNo;
                        returnBill.amount = -bill.amount;
                        returnBill.paymentWay = Enums.PaymentWay.WX.getValue();
                        returnBill.status = 2;
                        returnBill.operatorCode = DatabaseManager.getSystemParam("loginUser", "1001");
                        returnBill.operateDate = DateTimeUtil.stringFromCurrentDate("yyyy/MM/dd HH:mm");
                        DatabaseManager.addTransactionBill(returnBill);

                        // The original is marked 1 both in memory and in the database. Both lists
                        // are then reloaded, because the new refund record and the totals change.
                        bill.status = 1;
                        DatabaseManager.updateTransactionBillStatus(bill.billNo, 1);
                        DatabaseManager.queryTransactionBills(mBills, mFromDate + " 00:00", mToDate + " 23:59");
                        DatabaseManager.queryTransactionBillTotals(mBillTotalInfos, mFromDate + " 00:00", mToDate + " 23:59");
                        mListViewTransactionQueryAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Builds a refund request for a ZFB bill, posts it, and records the refund locally when the
     * reply code is 10000.
     */
    private void backToAliPay(int index) {
        final TransactionBill bill = mBills.get(index);
        AlipayInfoV2 payInfo = new AlipayInfoV2();
        payInfo.out_trade_no = bill.billNo;
        payInfo.auth_code = "";
        // Amounts here are decimal strings from NumberUtil.stringFromDouble rather than integer
        // cents. The total, both discount fields and the refund amount all equal the full bill
        // amount.
        payInfo.total_amount = NumberUtil.stringFromDouble(bill.amount);
        String branchName = DatabaseManager.getSystemParam("branchName", "");
        if (!TextUtils.isEmpty(branchName)) {
            payInfo.subject = "退款-" + branchName;
        }
        else {
            payInfo.subject = "退款";
        }
        // The store id and app id are stored in the system parameters and each is passed through
        // LibUtil.Decrypt. The store id is reused as branch_no below.
        String storeId = new LibUtil(this).Decrypt(DatabaseManager.getSystemParam("aliPayStoreID", ""));
        payInfo.app_id = new LibUtil(this).Decrypt(DatabaseManager.getSystemParam("aliPayAppID", ""));
        payInfo.store_id = storeId;
        payInfo.seller_id = "";
        payInfo.terminal_id = "";
        payInfo.discountable_amount = NumberUtil.stringFromDouble(bill.amount);
        payInfo.undiscountable_amount = NumberUtil.stringFromDouble(bill.amount);
        payInfo.privite_key_str = "";
        payInfo.privite_key_str_p2 = "";
        payInfo.alipay_publick_key_str = "";
        payInfo.alipay_publick_key_str_p2 = "";
        payInfo.server_ip = "";
        payInfo.app_name = "示例PAY-Android";
        payInfo.softdog_id = "00000000";
        payInfo.sell_way = "A";
        payInfo.flow_no = "";
        payInfo.branch_no = storeId;
        payInfo.refund_amount = NumberUtil.stringFromDouble(bill.amount);
        // 退款请求号：当前时间后补随机数字至20位
        String no = DateTimeUtil.stringFromCurrentDate("yyyyMMddHHmmss");
        int len = 20 - no.length();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            builder.append(String.valueOf(new Random().nextInt(10)));
        }
        no += builder.toString();
        payInfo.out_request_no = no;
        payInfo.alipay_store_id = "";
        payInfo.operator_id = DatabaseManager.getSystemParam("loginUser", "1001");

        String sp = "[sp]";
        // Fields are joined with the "[sp]" separator and RSA-encrypted into request_data. Unlike
        // the WX path this uses bill.transactionNo, not billNo.
        String reqData = payInfo.app_id + sp +
                payInfo.store_id + sp +
                payInfo.total_amount + sp +
                bill.transactionNo + sp +
                payInfo.privite_key_str + sp +
                payInfo.alipay_publick_key_str;
        payInfo.request_data = new LibUtil(this).RsaEncrypt(reqData);

        String url = "http://pay.example:18911/PayServer/AlipayV2refund";
        final SweetAlertDialog progressDialog = new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText("请稍候");
        progressDialog.setCancelable(false);
        progressDialog.show();
        URLSession.shareInstance().startPostTask(url, payInfo.toJson(), new Handler(), (resultCode, responseData, errMessage) -> {
            progressDialog.dismiss();
            if (resultCode != URLSessionResultCode.SUCCESS) {
                new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(resultCode == URLSessionResultCode.NETWORK_EXCEPTION ? "退款结果未知" : "退款失败")
                        .setContentText(errMessage)
                        .show();
            } else {
                try {
                    // getJSONObject and getString throw JSONException if the wrapper object or its
                    // code is absent. Such a reply ends in the catch below, not the success
                    // branch.
                    JSONObject jsonObject = responseData.getJSONObject("alipay_trade_refund_response");
                    // Only a code of "10000" takes the success branch.
                    if (jsonObject.getString("code").equals("10000")) {
                        new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("退款成功")
                                .show();

                        // The refund record mirrors the WX path: negated amount, status 2,
                        // original transaction number. Its bill number is the out_request_no built
                        // above.
                        TransactionBill returnBill = new TransactionBill();
                        returnBill.billNo = payInfo.out_request_no;
                        returnBill.transactionNo = bill.transactionNo;
                        returnBill.amount = -bill.amount;
                        returnBill.paymentWay = Enums.PaymentWay.ZFB.getValue();
                        returnBill.status = 2;
                        returnBill.operatorCode = DatabaseManager.getSystemParam("loginUser", "1001");
                        returnBill.operateDate = DateTimeUtil.stringFromCurrentDate("yyyy/MM/dd HH:mm");
                        DatabaseManager.addTransactionBill(returnBill);

                        // The original is marked as refunded in memory and in the database, then
                        // both lists are reloaded for the current range.
                        bill.status = 1;
                        DatabaseManager.updateTransactionBillStatus(bill.billNo, 1);
                        DatabaseManager.queryTransactionBills(mBills, mFromDate + " 00:00", mToDate + " 23:59");
                        DatabaseManager.queryTransactionBillTotals(mBillTotalInfos, mFromDate + " 00:00", mToDate + " 23:59");
                        mListViewTransactionQueryAdapter.notifyDataSetChanged();
                    }
                    else {
                        // A missing msg or sub_msg adds nothing.
                        String message = jsonObject.optString("msg") + jsonObject.optString("sub_msg");
                        new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("退款失败")
                                .setContentText(message)
                                .show();
                    }
                } catch (JSONException e) {
                    // A malformed reply is reported as a failure with the parser's message, and no
                    // local data changes.
                    e.printStackTrace();
                    new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("退款失败")
                            .setContentText(e.getLocalizedMessage())
                            .show();
                }
            }
        });
    }

    /**
     * Refunds an SZF or SWX bill through SiSSPayViewModel, which builds the request and makes the
     * call.
     */
    private void sissPayRefund(final int index) {
        final TransactionBill bill = mBills.get(index);

        // The progress dialog is shown before the request is built and is dismissed in the
        // callback whatever the result.
        SweetAlertDialog progress = new SweetProgressDialog().show(this, "正在退款...");
        // The request number is only the 14-character timestamp, without a random suffix. The bill
        // amount is passed twice for the full refund, the channel is "ALI" for SZF and "WX"
        // otherwise, and the original bill number and trade time are passed on.
        SiSSPayRequestParam param = SiSSPayViewModel.makeRefundRequestParam(this,
                DateTimeUtil.stringFromCurrentDate("yyyyMMddHHmmss"),
                bill.amount,
                bill.amount,
                (bill.paymentWay == Enums.PaymentWay.SZF.getValue())?"ALI":"WX",
                bill.billNo,
                bill.OrgTradeTime);

        SiSSPayViewModel.refund(new Handler(), param, (resultCode, response, errMessage) -> {
            progress.dismiss();
            // An EXCEPTION result is titled "result unknown", and any other non-success result is
            // titled as failed.
            if (resultCode != SiSSPayViewModel.ResultCode.SUCCESS) {
                new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(resultCode == SiSSPayViewModel.ResultCode.EXCEPTION ? "退款结果未知" : "退款失败")
                        .setContentText(errMessage)
                        .show();
            }
            else {
                new SweetAlertDialog(TransactionQueryActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("退款成功")
                        .show();

                TransactionBill returnBill = new TransactionBill();
                // Unlike the other two paths, the refund record's transaction number comes from
                // the reply's trade_no. Its bill number is the request's out_request_no, and its
                // payment way is copied from the original.
                returnBill.billNo = param.out_request_no;
                returnBill.transactionNo = response.trade_no;
                returnBill.amount = -bill.amount;
                returnBill.paymentWay = bill.paymentWay;
                returnBill.status = 2;
                returnBill.operatorCode = DatabaseManager.getSystemParam("loginUser", "1001");
                returnBill.operateDate = DateTimeUtil.stringFromCurrentDate("yyyy/MM/dd HH:mm");
                DatabaseManager.addTransactionBill(returnBill);

                // The original is marked as refunded and both lists are reloaded, the same as
                // after the other refund paths.
                bill.status = 1;
                DatabaseManager.updateTransactionBillStatus(bill.billNo, 1);
                DatabaseManager.queryTransactionBills(mBills, mFromDate + " 00:00", mToDate + " 23:59");
                DatabaseManager.queryTransactionBillTotals(mBillTotalInfos, mFromDate + " 00:00", mToDate + " 23:59");
                mListViewTransactionQueryAdapter.notifyDataSetChanged();
            }
        });
    }

    // endregion
}
