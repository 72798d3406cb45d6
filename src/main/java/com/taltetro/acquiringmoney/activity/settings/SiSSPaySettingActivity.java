/*
 * The switch is the same useSissPay flag that makes the cashier screen send both payment buttons
 * through SiSSPay. The branch number and branch name are kept as plain text, while the shop number
 * goes through LibUtil, decrypted in setupUI and encrypted in onPause. Because saving happens in
 * onPause, leaving by back, by the up arrow or by switching apps all store the current fields.
 */
package com.taltetro.acquiringmoney.activity.settings;

import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Switch;

import com.taltetro.acquiringmoney.AppDefine;
import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.activity.BaseActivity;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.utils.LibUtil;

/**
 * SiSSPay相关设置: whether payments go through SiSSPay, and the parameters SiSSPayViewModel
 * reads. Read when the screen opens, written back on every pause; the shop number is stored
 * encrypted.
 */
public class SiSSPaySettingActivity extends BaseActivity {

    private Switch mSwitchUseSissPay;
    private EditText mEditTextShopNo;
    private EditText mEditTextBranchNo;
    private EditText mEditTextBranchName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_siss_pay_setting);

        // Slide in from the end edge over 300 ms, only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide animation = new Slide();
            animation.setSlideEdge(Gravity.END);
            animation.setDuration(300);
            getWindow().setEnterTransition(animation);
        }

        try {
            getSupportActionBar().setElevation(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        centerActionBarTitle();
        setActionBarTitle("思迅Pay参数  ");

        setupUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled by centerActionBarTitle acts as back, which also triggers the
            // save in onPause.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupUI() {
        mSwitchUseSissPay = (Switch) findViewById(R.id.switchUseSissPay);
        mEditTextShopNo = (EditText) findViewById(R.id.editTextShopNo);
        mEditTextBranchNo = (EditText) findViewById(R.id.editTextBranchNo);
        mEditTextBranchName = (EditText) findViewById(R.id.editTextBranchName);

        // Only a stored "1" turns the switch on; a missing value defaults to "0".
        mSwitchUseSissPay.setChecked(DatabaseManager.getSystemParam(AppDefine.useSissPay, "0").equals("1"));

        String shopNo = DatabaseManager.getSystemParam(AppDefine.sissPayShopNo, "");
        // An empty stored value is shown as is, without decrypting, so a shop number never saved
        // shows blank.
        if (!shopNo.isEmpty()) {
            shopNo = new LibUtil(this).Decrypt(shopNo);
        }
        mEditTextShopNo.setText(shopNo);
        mEditTextBranchNo.setText(DatabaseManager.getSystemParam(AppDefine.sissPayBranchNo, ""));
        mEditTextBranchName.setText(DatabaseManager.getSystemParam(AppDefine.branchName, ""));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stored as "1" or "0", the form setupUI and MoneyInputActivity compare against.
        DatabaseManager.setSystemParam(AppDefine.useSissPay, mSwitchUseSissPay.isChecked() ? "1" : "0");
        // Encrypted and written on every pause, even when unchanged.
        DatabaseManager.setSystemParam(AppDefine.sissPayShopNo, new LibUtil(this).Encrypt(mEditTextShopNo.getText().toString()));
        // Branch number and name are stored without encryption.
        DatabaseManager.setSystemParam(AppDefine.sissPayBranchNo, mEditTextBranchNo.getText().toString());
        DatabaseManager.setSystemParam(AppDefine.branchName, mEditTextBranchName.getText().toString());
    }
}
