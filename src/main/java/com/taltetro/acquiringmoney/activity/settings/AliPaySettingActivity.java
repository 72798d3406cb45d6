/*
 * Edits the app ID and store ID, which are kept encrypted as system parameters. setupUI reads each
 * value, decrypts it only when it is non-empty, and fills its field. onPause encrypts whatever the
 * fields hold and writes both back, so each time the screen leaves the foreground the edits are
 * saved, including when the message label opens the authorization screen. onPause relies on
 * setupUI having run in onCreate to set both fields.
 */
package com.taltetro.acquiringmoney.activity.settings;

import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.activity.BaseActivity;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.utils.LibUtil;

public class AliPaySettingActivity extends BaseActivity {

    private EditText mEditTextAppId;
    private EditText mEditTextStoreId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ali_pay_setting);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide();
            slide.setSlideEdge(Gravity.END);
            slide.setDuration(300);
            getWindow().setEnterTransition(slide);
        }

        try
        {
            getSupportActionBar().setElevation(0);
        }
        catch(Exception e) { e.printStackTrace(); }
        centerActionBarTitle();
        setActionBarTitle("支付宝参数   ");
        setupUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private void setupUI() {
        mEditTextAppId = (EditText) findViewById(R.id.editTextAppId);
        mEditTextStoreId = (EditText) findViewById(R.id.editTextStoreId);

        // The empty-string default marks a value that was never saved; skipping Decrypt for it
        // leaves the field blank.
        String appID = DatabaseManager.getSystemParam("aliPayAppID","");
        if(!appID.isEmpty())
            appID = new LibUtil(this).Decrypt(appID);
        mEditTextAppId.setText(appID);
        // Puts the cursor after the restored text so typing appends to it.
        mEditTextAppId.setSelection(appID.length());

        String storeID = DatabaseManager.getSystemParam("aliPayStoreID","");
        if(!storeID.isEmpty())
            storeID = new LibUtil(this).Decrypt(storeID);
        mEditTextStoreId.setText(storeID);
        mEditTextStoreId.setSelection(storeID.length());

        TextView mTextViewLabelMessage = (TextView)findViewById(R.id.textViewLabelMessage);
        mTextViewLabelMessage.setOnClickListener(v -> presentActivity(AliPayAuthorizationActivity.class));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both keys are written on every pause, even when unchanged. An empty field is also passed
        // to Encrypt, unlike the read path, which skips Decrypt for empty values.
        DatabaseManager.setSystemParam("aliPayAppID", new LibUtil(this).Encrypt(mEditTextAppId.getText().toString()));
        DatabaseManager.setSystemParam("aliPayStoreID", new LibUtil(this).Encrypt(mEditTextStoreId.getText().toString()));
    }
}
