package com.taltetro.acquiringmoney.activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of every screen: starts the next screen with its transition and shows a centred title in
 * the action bar.
 */
public class BaseActivity extends AppCompatActivity
{
    private TextView mTextViewTitle;

    /**
     * Starts the screen and keeps this one, so coming back resumes it.
     */
    public void presentActivity(Class<?> activityClass)
    {
        Intent intent = new Intent(this, activityClass);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        }
        else
        {
            startActivity(intent);
        }
    }

    /**
     * Replaces the action bar's title with a centred one and shows the up arrow, which each screen
     * handles as android.R.id.home.
     */
    public void centerActionBarTitle()
    {
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar == null )
        {
            return;
        }
        mTextViewTitle = new TextView(this);
        mTextViewTitle.setGravity(Gravity.CENTER);
        mTextViewTitle.setTextSize(18);
        mTextViewTitle.setTextColor(Color.WHITE);
        mTextViewTitle.setText(getTitle());
        actionBar.setCustomView(mTextViewTitle, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void setActionBarTitle(String title)
    {
        setTitle(title);
        if ( mTextViewTitle != null )
        {
            mTextViewTitle.setText(title);
        }
    }
}
