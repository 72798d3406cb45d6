/*
 * Application subclass that initializes DatabaseManager with the application context once, when
 * the process starts.
 */
package com.taltetro.acquiringmoney;

import android.app.Application;

import com.taltetro.acquiringmoney.database.DatabaseManager;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        DatabaseManager.init(this);
    }
}
