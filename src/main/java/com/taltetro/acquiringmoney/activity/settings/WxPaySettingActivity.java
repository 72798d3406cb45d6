/*
 * Settings screen for the Wx payment sub-merchant ID. setupUI reads the stored value from the
 * system parameter table through DatabaseManager, passes it through LibUtil.Decrypt when it is not
 * empty, and shows it in an EditText. onPause writes the field's current text back, through
 * LibUtil.Encrypt, under the same key "wxPaySubMchId", so leaving or backgrounding the screen
 * saves the edit without a save button.
 */
package com.taltetro.acquiringmoney.activity.settings;

import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.EditText;

import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.activity.BaseActivity;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.utils.LibUtil;

/**
 * Wx支付相关设置
 */
public class WxPaySettingActivity extends BaseActivity {

    //商户号子商户
    private EditText mEditTextMchSubId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wx_pay_setting);

        // android.transition.Slide exists only from Lollipop, so older devices open without the
        // slide-in animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide animation = new Slide();
            animation.setSlideEdge(Gravity.END);
            animation.setDuration(300);
            getWindow().setEnterTransition(animation);
        }

        // 设置toolbar
        try {
            // getSupportActionBar returns null when the theme has no action bar; the catch keeps
            // that from aborting onCreate.
            getSupportActionBar().setElevation(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        centerActionBarTitle();
        setActionBarTitle("微信参数  ");

        // setupUI must run after setContentView, because findViewById needs the inflated layout.
        setupUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow is reported as android.R.id.home and is handled like the back
            // key; the call to super still follows.
            case android.R.id.home:
            {
                onBackPressed();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // 初始化UI
    private void setupUI() {

        mEditTextMchSubId = (EditText)findViewById(R.id.editTextSubMchId);

        String value = DatabaseManager.getSystemParam("wxPaySubMchId", "");
        // A fresh install has no stored key, so the empty default comes back and is shown as is,
        // without being decrypted.
        if(!value.isEmpty()){
            value = new LibUtil(this).Decrypt(value);
        }

        mEditTextMchSubId.setText(value);
        // Puts the cursor after the last character.
        mEditTextMchSubId.setSelection(value.length());
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs on every pause, including when the screen is closed, so the stored value always
        // follows the field.
        DatabaseManager.setSystemParam("wxPaySubMchId", new LibUtil(this).Encrypt(mEditTextMchSubId.getText().toString()));
    }
}
