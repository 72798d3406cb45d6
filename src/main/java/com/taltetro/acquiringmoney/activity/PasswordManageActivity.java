/*
 * Lets the logged-in operator change their password. The three text fields are bound once in
 * setupUI. The confirm button's listener then reads their text, checks the current password
 * against the stored one, compares the new and repeated entries, and saves the new password only
 * when both checks pass. Each outcome is reported in a SweetAlertDialog.
 */
package com.taltetro.acquiringmoney.activity;

import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.database.DatabaseManager;

public class PasswordManageActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password_manage);

        // android.transition.Slide and window enter transitions exist only from API 21 (Lollipop),
        // so older devices open the screen without the slide animation.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            Slide slide = new Slide();
            slide.setSlideEdge(Gravity.END);
            slide.setDuration(300);
            getWindow().setEnterTransition(slide);
        }

        // 操作条
        try
        {
            // If getSupportActionBar() returns null, the resulting exception is caught and printed
            // here, so onCreate still reaches setupUI.
            getSupportActionBar().setElevation(0.0f);
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        centerActionBarTitle();
        setActionBarTitle("密码管理  ");

        // Must run after setContentView, because findViewById can only find the fields once the
        // layout is inflated.
        setupUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch ( id )
        {
            case android.R.id.home:
                // The action bar's up/home arrow behaves like the back key; the item is still
                // passed on to the superclass afterwards.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // 控件
    private EditText mEditTextCurrentPassword;
    /**
     * Held as fields so the click listener reads whatever text is in them at the moment of the
     * click.
     */
    private EditText mEditTextNewPassword;
    private EditText mEditTextConfirmPassword;

    private void setupUI()
    {
        mEditTextCurrentPassword = (EditText)findViewById(R.id.editTextCurrentPassword);
        mEditTextNewPassword = (EditText)findViewById(R.id.editTextNewPassword);
        mEditTextConfirmPassword = (EditText)findViewById(R.id.editTextConfirmPassword);
        Button mButtonConfirm = (Button)findViewById(R.id.buttonConfirm);

        mButtonConfirm.setOnClickListener(v ->
        {
            String currentPassword = mEditTextCurrentPassword.getText().toString();
            String newPassword = mEditTextNewPassword.getText().toString();
            String confirmPassword = mEditTextConfirmPassword.getText().toString();
            // The operator code comes from the "loginUser" system parameter, with "1001" passed as
            // the fallback value. The same code is used for both the check and the save.
            String operatorCode = DatabaseManager.getSystemParam("loginUser", "1001");
            boolean result = DatabaseManager.checkOperatorPassword(this, operatorCode, currentPassword);
            // The current password is checked first, so a new/confirm mismatch is only reported
            // once the current password has passed.
            if ( result == false )
            {
                SweetAlertDialog pDialog = new SweetAlertDialog(PasswordManageActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("当前密码校验失败");
                pDialog.show();
            }
            else if ( newPassword.equals(confirmPassword) == false )
            {
                // String.equals is exact and case-sensitive, so "abc" and "ABC" are reported as
                // not matching.
                SweetAlertDialog pDialog = new SweetAlertDialog(PasswordManageActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("新的密码和重复密码不一致");
                pDialog.show();
            }
            else
            {
                // No length or content rule is applied, so two equal empty fields are saved as the
                // new password.
                DatabaseManager.setOperatorPassword(this, operatorCode, newPassword);
                SweetAlertDialog pDialog = new SweetAlertDialog(PasswordManageActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("操作成功");
                pDialog.show();
            }
        });
    }
}
