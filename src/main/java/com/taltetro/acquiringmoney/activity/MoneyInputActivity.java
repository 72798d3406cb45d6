/*
 * Every tap goes through onKey, which edits mExpression, the screen's only amount state, and then
 * redraws it through updateDisplay. total() turns that text into a fen-rounded value. pay() checks
 * that value, maps the payment way when the useSissPay parameter is on, and starts PaymentActivity
 * for a result. A RESULT_OK reply clears the expression. Menu entries for query and password open
 * directly, while the settings and operator screens first pass a system-setting grant check.
 */
package com.taltetro.acquiringmoney.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.taltetro.acquiringmoney.AppDefine;
import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.activity.settings.AliPaySettingActivity;
import com.taltetro.acquiringmoney.activity.settings.DeviceSettingsActivity;
import com.taltetro.acquiringmoney.activity.settings.SiSSPaySettingActivity;
import com.taltetro.acquiringmoney.activity.settings.WxPaySettingActivity;
import com.taltetro.acquiringmoney.adapter.GridViewKeyboardAdapter;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.dialog.PasswordVerifyDialogFragment;
import com.taltetro.acquiringmoney.model.Enums;
import com.taltetro.acquiringmoney.model.Grant;
import com.taltetro.acquiringmoney.model.Operator;
import com.taltetro.utils.NumberUtil;

/**
 * The cashier's main screen: the keypad builds the amount, which may add and subtract several
 * numbers, and the two buttons take it as an Alipay or a WeChat payment.
 */
public class MoneyInputActivity extends BaseActivity
{
    /**
     * Matched in onActivityResult, so only a RESULT_OK from the payment screen clears the amount.
     */
    private static final int REQUEST_PAYMENT = 1;
    /**
     * onKey appends the adapter's operator key text as it is, while currentTerm and total split
     * only on these two full-width characters, so the keypad's operator keys must yield exactly
     * these.
     */
    private static final String ADD = "＋";
    private static final String DEC = "－";

    private TextView mTextViewMoney;
    private GridViewKeyboardAdapter mKeyboardAdapter;
    // The keyed expression, e.g. "12.5＋3"; empty shows 0.
    private String mExpression = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_money_input);

        try
        {
            getSupportActionBar().setElevation(0.0f);
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        // Must run before setActionBarTitle, which updates the centred TextView only once this has
        // created it.
        centerActionBarTitle();
        setActionBarTitle("收款  ");
        // Turns off the up arrow that centerActionBarTitle just enabled; the main screen has
        // nowhere to go back to.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        setupUI();
    }

    private void setupUI()
    {
        mTextViewMoney = (TextView)findViewById(R.id.textViewMoney);
        GridView gridViewKeyboard = (GridView)findViewById(R.id.gridViewKeyboard);
        mKeyboardAdapter = new GridViewKeyboardAdapter(this);
        gridViewKeyboard.setAdapter(mKeyboardAdapter);
        // Taps are passed on by grid position; the adapter decides which position is which key.
        gridViewKeyboard.setOnItemClickListener((parent, view, position, id) -> onKey(position));

        Button buttonAlipay = (Button)findViewById(R.id.buttonAlipay);
        buttonAlipay.setOnClickListener(v -> pay(Enums.PaymentWay.ZFB));
        Button buttonWxpay = (Button)findViewById(R.id.buttonWxpay);
        buttonWxpay.setOnClickListener(v -> pay(Enums.PaymentWay.WX));

        // Shows "0" before any key is pressed.
        updateDisplay();
    }

    private void onKey(int index)
    {
        // Read for every tap, but only the operator, dot and digit branches use it.
        String key = mKeyboardAdapter.getKey(index);
        if ( mKeyboardAdapter.isClearKey(index) )
        {
            mExpression = "";
        }
        else if ( mKeyboardAdapter.isBackspaceKey(index) )
        {
            if ( !mExpression.isEmpty() )
            {
                // Drops one character of any kind, e.g. "12.5＋3" becomes "12.5＋".
                mExpression = mExpression.substring(0, mExpression.length() - 1);
            }
        }
        else if ( mKeyboardAdapter.isEqualKey(index) )
        {
            double total = total();
            // The expression collapses to its value, so later keys continue from the result; "5－5"
            // gives 0 and empties the expression, which shows as 0.
            mExpression = total == 0 ? "" : NumberUtil.stringFromDouble(total);
        }
        else if ( mKeyboardAdapter.isAddKey(index) || mKeyboardAdapter.isDecKey(index) )
        {
            // An operator needs a number before it; a second one replaces the first.
            if ( mExpression.endsWith(ADD) || mExpression.endsWith(DEC) )
            {
                // "12＋" followed by minus becomes "12－".
                mExpression = mExpression.substring(0, mExpression.length() - 1) + key;
            }
            else if ( !mExpression.isEmpty() )
            {
                // On an empty expression an operator is ignored, so the expression never starts
                // with one.
                mExpression += key;
            }
        }
        else if ( mKeyboardAdapter.isDotKey(index) )
        {
            String term = currentTerm();
            if ( term.isEmpty() )
            {
                // With no digits in the current number a leading 0 is added: "12＋" becomes
                // "12＋0.".
                mExpression += "0" + key;
            }
            else if ( !term.contains(key) )
            {
                // A second dot in the same number is dropped: "3.5" stays "3.5".
                mExpression += key;
            }
        }
        else
        {
            // Digits are appended without any length limit.
            mExpression += key;
        }
        updateDisplay();
    }

    // The number being keyed: what follows the last operator.
    private String currentTerm()
    {
        // lastIndexOf gives -1 when an operator is absent, so max + 1 is 0 and the whole
        // expression is the term; in "12＋3.4" start is 3, giving "3.4".
        int start = Math.max(mExpression.lastIndexOf(ADD), mExpression.lastIndexOf(DEC)) + 1;
        return mExpression.substring(start);
    }

    // The expression's value, rounded to fen.
    private double total()
    {
        double total = 0;
        int sign = 1;
        int start = 0;
        for ( int i = 0; i <= mExpression.length(); i++ )
        {
            // Runs one step past the end and treats that position as ADD, so the last number is
            // added by the same branch. For "12.5＋3－1" this gives 12.5, then 15.5, then 14.5.
            String c = i < mExpression.length() ? mExpression.substring(i, i + 1) : ADD;
            if ( c.equals(ADD) || c.equals(DEC) )
            {
                total += sign * NumberUtil.numberFromString(mExpression.substring(start, i));
                sign = c.equals(ADD) ? 1 : -1;
                start = i + 1;
            }
        }
        // Rounds to two decimals: 0.1 + 0.2 = 0.30000000000000004 gives round(30.000…) = 30, and
        // 30 / 100.0 = 0.3.
        return Math.round(total * 100) / 100.0;
    }

    private void updateDisplay()
    {
        mTextViewMoney.setText(mExpression.isEmpty() ? "0" : mExpression);
    }

    private void pay(Enums.PaymentWay paymentWay)
    {
        double amount = total();
        // Zero or negative totals such as "5－8" = -3 stop here with an alert.
        if ( amount <= 0 )
        {
            new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("收款金额错误")
                    .setContentText("请输入大于0的收款金额")
                    .show();
            return;
        }
        // With SiSSPay switched on, both buttons take the payment through it.
        if ( DatabaseManager.getSystemParam(AppDefine.useSissPay, "0").equals("1") )
        {
            // ZFB becomes SZF; any other way, here WX, becomes SWX.
            paymentWay = (paymentWay == Enums.PaymentWay.ZFB) ? Enums.PaymentWay.SZF : Enums.PaymentWay.SWX;
        }
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(AppDefine.paymentAmount, amount);
        // The way travels as its getValue, the amount as a double extra.
        intent.putExtra(AppDefine.paymentWay, paymentWay.getValue());
        startActivityForResult(intent, REQUEST_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed payment leaves the amount shown so it can be retried.
        if ( requestCode == REQUEST_PAYMENT && resultCode == RESULT_OK )
        {
            mExpression = "";
            updateDisplay();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_money_input_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Query and password screens open for any operator; the other entries go through
        // presentWithSettingGrant.
        switch ( item.getItemId() )
        {
            case R.id.action_query:
                presentActivity(TransactionQueryActivity.class);
                break;
            case R.id.action_password:
                presentActivity(PasswordManageActivity.class);
                break;
            case R.id.action_device_settings:
                presentWithSettingGrant(DeviceSettingsActivity.class);
                break;
            case R.id.action_alipay_settings:
                presentWithSettingGrant(AliPaySettingActivity.class);
                break;
            case R.id.action_wxpay_settings:
                presentWithSettingGrant(WxPaySettingActivity.class);
                break;
            case R.id.action_sisspay_settings:
                presentWithSettingGrant(SiSSPaySettingActivity.class);
                break;
            case R.id.action_operators:
                presentWithSettingGrant(OperatorManageActivity.class);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the screen when the logged-in operator holds the system setting grant; otherwise an
     * operator who holds it must confirm code and password first.
     */
    private void presentWithSettingGrant(Class<?> activityClass)
    {
        // The logged-in operator code comes from the system parameters, with "1001" used when none
        // is stored.
        if ( hasSettingGrant(DatabaseManager.getSystemParam(AppDefine.loginUser, "1001")) )
        {
            presentActivity(activityClass);
            return;
        }

        PasswordVerifyDialogFragment dialogFragment = new PasswordVerifyDialogFragment();
        // The delegate receives the code and password typed in the dialog; the grant checked there
        // is that operator's, not the logged-in one's.
        dialogFragment.setDelegate((user, password) ->
        {
            // Because of &&, the grant is only looked up after the password check passes.
            if ( DatabaseManager.checkOperatorPassword(this, user, password) && hasSettingGrant(user) )
            {
                presentActivity(activityClass);
            }
            else
            {
                new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("权限验证失败")
                        .setContentText("该操作员没有系统设置权限")
                        .show();
            }
        });
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    private boolean hasSettingGrant(String operatorCode)
    {
        Operator operator = DatabaseManager.getOperator(this, operatorCode);
        // An unknown code gives null and so no grant.
        return operator != null && Grant.hasGrant(operator.grant, Grant.kGrantSystemSetting);
    }
}
