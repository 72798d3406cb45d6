/*
 * Runs one payment flow for an amount and payment way taken from the launching intent. init reads
 * both extras, and setupUI then chooses one of three fragments from the way, sets the title and
 * adds the fragment to layoutContainer. Each fragment gets an order number built from the current
 * time. When a fragment reports success, its callback writes a TransactionBill row, sets RESULT_OK
 * and finishes. Pressing back removes the fragment and returns RESULT_CANCELED, which tells the
 * caller whether money was taken.
 */
package com.taltetro.acquiringmoney.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;

import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.fragment.AlipayFragmentV2;
import com.taltetro.acquiringmoney.fragment.SiSSPayFragment;
import com.taltetro.acquiringmoney.fragment.WxPayFragment;
import com.taltetro.acquiringmoney.model.Enums;
import com.taltetro.acquiringmoney.model.TransactionBill;
import com.taltetro.utils.DateTimeUtil;
import com.taltetro.utils.FileUtils;

public class PaymentActivity extends BaseActivity
{
    /**
     * Read from the "paymentAmount" extra; it is 0 when the extra is missing.
     */
    private double mPaymentAmount;

    private Enums.PaymentWay mPaymentWay;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);

        // 操作条
        try
        {
            getSupportActionBar().setElevation(0.0f);
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        centerActionBarTitle();

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            Slide slide = new Slide();
            slide.setSlideEdge(Gravity.END);
            slide.setDuration(300);
            getWindow().setEnterTransition(slide);
        }

        // init has to come first, because setupUI branches on mPaymentWay.
        init();
        setupUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch ( id )
        {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps whichever fragment setupUI added, so onBackPressed can remove it; it stays null if
     * setupUI never ran.
     */
    private Fragment mFragment;

    // 初始化
    private void init()
    {
        mPaymentAmount = getIntent().getDoubleExtra("paymentAmount", 0);
        // A missing "paymentWay" extra is passed to fromValue as 0.
        mPaymentWay = Enums.PaymentWay.fromValue(getIntent().getIntExtra("paymentWay", 0));
    }

    // 设置界面
    private void setupUI()
    {
        // SZF and SWX share SiSSPayFragment; they differ only in the "ALI" or "WX" channel string
        // passed to it.
        if ( mPaymentWay == Enums.PaymentWay.SZF || mPaymentWay == Enums.PaymentWay.SWX )
        {
            // 设置操作条标题
            setActionBarTitle("思迅Pay      ");

            // The order number is the current time in the format yyyyMMddHHmmss, giving 14 digits.
            // Two payments opened within the same second therefore get the same number.
            SiSSPayFragment fragment = SiSSPayFragment.newInstance(DateTimeUtil.stringFromCurrentDate("yyyyMMddHHmmss"),
                                            mPaymentAmount,
                                            (mPaymentWay == Enums.PaymentWay.SZF) ? "ALI" : "WX",
                                            "",
                                            new SiSSPayFragment.CompleteBlock()
                                            {
                @Override
                public void didPayFinish(String sissPayWay, double payAmount, String outTradeNo, String tradeNo, String token, String OrgTradeTime)
                {
                    // A success line is appended to the log file only when the "LogEnable"
                    // parameter equals "1", ignoring case.
                    if (DatabaseManager.getSystemParam("LogEnable", "0").equalsIgnoreCase("1")){
                        String messageContent ="++++PAY SUCCESS\r\nOUTTRADENO: "+ outTradeNo +"\r\nTRADENO: "+ tradeNo +"\r\n\r\n";
                        FileUtils.writeLogFile(messageContent);
                    }

                    // The recorded way follows the channel the fragment reports, not mPaymentWay.
                    // "ALI" in any case maps to SZF, and any other value maps to SWX.
                    Enums.PaymentWay paymentWay = sissPayWay.equalsIgnoreCase("ALI") ? Enums.PaymentWay.SZF : Enums.PaymentWay.SWX;
                    writeTransactionBill(paymentWay, payAmount, tradeNo, outTradeNo, token, OrgTradeTime);
                    // The bill is written before RESULT_OK and finish, so the caller sees success
                    // only after the record has been stored.
                    setResult(RESULT_OK);
                    finish();
                }

                // Parcelable methods required by CompleteBlock; the block carries no fields, so
                // nothing is written to the parcel.
                @Override
                public int describeContents()
                {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags)
                {

                }
            });
            FragmentManager fragmentManager = getSupportFragmentManager();
            // commitAllowingStateLoss lets the add go through even if the activity's state has
            // already been saved, where commit() would throw.
            fragmentManager
                    .beginTransaction()
                    .add(R.id.layoutContainer, fragment)
                    .commitAllowingStateLoss();
            mFragment = fragment;
        }
        else if ( mPaymentWay == Enums.PaymentWay.ZFB )
        {
            // 设置操作条标题
            setActionBarTitle("支付宝收款   ");

            AlipayFragmentV2 fragment = AlipayFragmentV2.newInstance(DateTimeUtil.stringFromCurrentDate("yyyyMMddHHmmss"),
                    mPaymentAmount,
                    0,
                    mPaymentAmount);
            fragment.setCompleteBlock((paymentAmount, tradeNo, outTradeNo, authCode) ->
            {
                // Alipay and WeChat payments carry no original trade time, so an empty string is
                // stored in OrgTradeTime.
                writeTransactionBill(Enums.PaymentWay.ZFB, paymentAmount, tradeNo, outTradeNo, authCode, "");
                setResult(RESULT_OK);
                finish();
            });
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager
                    .beginTransaction()
                    .add(R.id.layoutContainer, fragment)
                    .commitAllowingStateLoss();
            mFragment = fragment;
        }
        else
        {
            // 设置操作条标题
            setActionBarTitle("微信收款   ");

            // This branch handles WX and also any other way value not matched above.
            WxPayFragment fragment = WxPayFragment.newInstance(DateTimeUtil.stringFromCurrentDate("yyyyMMddHHmmss"), mPaymentAmount);
            fragment.setCompleteBlock((paymentAmount, tradeNo, outTradeNo, authCode) ->
            {
                writeTransactionBill(Enums.PaymentWay.WX, paymentAmount, tradeNo, outTradeNo, authCode, "");
                setResult(RESULT_OK);
                finish();
            });
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager
                    .beginTransaction()
                    .add(R.id.layoutContainer, fragment)
                    .commitAllowingStateLoss();
            mFragment = fragment;
        }
    }

    // 写入交易单
    private void writeTransactionBill(Enums.PaymentWay paymentWay, double paymentAmount, String tradeNo, String outTradeNo, String authCode,String OrgTradeTime)
    {
        TransactionBill bill = new TransactionBill();
        // The merchant-side outTradeNo becomes billNo and the provider's tradeNo becomes
        // transactionNo. operateDate is kept to the minute in the form yyyy/MM/dd HH:mm.
        bill.billNo = outTradeNo;
        bill.transactionNo = tradeNo;
        bill.amount = paymentAmount;
        bill.paymentWay = paymentWay.getValue();
        // Uses the same "loginUser" lookup and "1001" fallback as the password screen, so the bill
        // is credited to the current operator.
        bill.operatorCode = DatabaseManager.getSystemParam("loginUser", "1001");
        bill.operateDate = DateTimeUtil.stringFromCurrentDate("yyyy/MM/dd HH:mm");
        bill.OrgTradeTime = OrgTradeTime;
        DatabaseManager.addTransactionBill(bill);
    }

    // 返回处理
    @Override
    public void onBackPressed()
    {
        if ( mFragment != null )
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The fragment is removed before the activity closes, so it leaves the screen together
            // with the activity.
            fragmentManager.beginTransaction().remove(mFragment).commitAllowingStateLoss();
        }

        // RESULT_CANCELED is set before super.onBackPressed finishes the activity, so the caller
        // receives a cancel for this back press.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
