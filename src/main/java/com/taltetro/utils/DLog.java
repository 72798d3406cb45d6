package com.taltetro.utils;

import android.util.Log;

/**
 * The app's log calls.
 */
public class DLog {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
