/*
 * A launch screen that runs full-screen and routes to the next activity. onCreate draws behind the
 * system bars, hides the support action bar and adds operator "1001" if it is missing.
 * onPostCreate schedules hide 100 ms later; hide then removes the status and navigation bars after
 * a further 300 ms through a shared handler. Each onResume schedules show one second later, and
 * show opens MoneyInputActivity or LoginActivity depending on operator 1001's password and the
 * operator count.
 */
package com.taltetro.acquiringmoney.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.model.Operator;

public class WelcomeActivity extends BaseActivity
{
    // Some older devices needs a small delay between UI widget updates
    // and a change of the status and navigation bar.
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Assigned at the end of onCreate and read by mHidePart2Runnable, which is first posted from
     * onPostCreate, after onCreate.
     */
    private View mContentView;
    /**
     * A single handler for all hide work, so delayedHide can cancel a hide that is still pending.
     */
    private final Handler mHideHandler = new Handler();
    private final Runnable mHidePart2Runnable = new Runnable()
    {
        @SuppressLint("InlinedApi")
        @Override
        public void run()
        {
            // IMMERSIVE_STICKY lets the bars come back briefly after a swipe and then hide again;
            // the LAYOUT_* flags keep the content from resizing when they do.
            mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    /**
     * Read by toggle to choose between hide and show; hide sets it to false.
     */
    private boolean mVisible;
    private final Runnable mHideRunnable = () -> hide();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
        {
            // From API 16, the layout extends under the status and navigation bars.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        try
        {
            getSupportActionBar().hide();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }

        // Makes sure operator 1001 exists, because show() reads that record.
        Operator zeroOperator = DatabaseManager.getOperator(this, "1001");
        if ( zeroOperator == null )
        {
            // 添加超级管理员1001
            Operator administrator = new Operator();
            administrator.code = "1001";
            administrator.name = "管理员";
            // The seeded password is "1001", not empty, so on a fresh install show() goes to
            // LoginActivity.
            administrator.password = "1001";
            administrator.isAdministrator = 1;
            administrator.grant = 0X3;
            DatabaseManager.addOperator(this, administrator);
        }

        mVisible = true;
        mContentView = findViewById(R.id.fullscreen_content);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // 1s后进入登录页面
        Handler handler = new Handler();
        // A new Handler is created on each resume, so every resume schedules its own show one
        // second later.
        handler.postDelayed(() -> show(), 1000);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(100);
    }

    private void toggle()
    {
        if ( mVisible )
        {
            hide();
        }
        else
        {
            show();
        }
    }

    final void hide()
    {
        // Hide UI first
        ActionBar actionBar = getActionBar();
        if ( actionBar != null )
        {
            actionBar.hide();
        }
        mVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    final void show()
    {
        // 1001有密码或操作员数量超过一个，转登录页面
        Operator zeroOperator = DatabaseManager.getOperator(this, "1001");
        int operatorCount = DatabaseManager.getOperatorCount();
        // Example: if 1001 has password "" and the count is 1, MoneyInputActivity opens. A count
        // of 2, or a password such as "1001", opens LoginActivity instead.
        if ( zeroOperator.password.isEmpty() == true && operatorCount < 2 )
        {
            // 没有密码且只有一个操作员，转无需登录收款页面
            presentActivity(MoneyInputActivity.class);
        }
        else
        {
            presentActivity(LoginActivity.class);
        }
    }

    private void delayedHide(int delayMillis)
    {
        // Any pending hide is cancelled before posting, so only the most recent delay applies.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When any started activity returns, the system bars are hidden again.
        super.onActivityResult(requestCode, resultCode, data);

        // hide UI
        hide();
    }

    @Override
    public void onBackPressed()
    {
        // Ends the whole process rather than just finishing this activity, so pressing back here
        // closes the app.
        System.exit(0);
    }
}
