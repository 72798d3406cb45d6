/*
 * Formats either the current time or a given date as text, using a pattern string supplied by the
 * caller.
 */
package com.taltetro.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtil {


    public static String stringFromCurrentDate(String format) {
        // A fresh formatter is built on each call, so no formatter instance is shared between
        // threads; it uses the default locale.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date currentDate = Calendar.getInstance().getTime();
        return formatter.format(currentDate);
    }

    public static String stringFromDate(Date date, String format) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

}
