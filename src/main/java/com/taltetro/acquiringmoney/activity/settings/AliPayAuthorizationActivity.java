/*
 * Shows a settings screen with no controls wired up. It slides in from the end edge on Lollipop
 * and later, drops the action bar shadow and centers a fixed title, and the Up button goes back
 * through onBackPressed.
 */
package com.taltetro.acquiringmoney.activity.settings;

import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;

import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.activity.BaseActivity;

public class AliPayAuthorizationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ali_pay_authorization);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Slide slide = new Slide();
            slide.setSlideEdge(Gravity.END);
            slide.setDuration(300);
            getWindow().setEnterTransition(slide);
        }

        try
        {
            // Any exception here, such as a null action bar, is only logged, so the screen still
            // opens.
            getSupportActionBar().setElevation(0);
        }
        catch(Exception e) { e.printStackTrace(); }
        centerActionBarTitle();
        setActionBarTitle("支付宝授权   ");

        setupUI();
    }

    private void setupUI() {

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
}
