/*
 * Checks and converts decimal strings, returning 0 for anything not matching, and formats doubles
 * with at most two decimals.
 */
package com.taltetro.utils;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberUtil {

    public static boolean isNumber(String string) {
        // Accepts "-3", "12." and "1.5"; rejects "+1", ".5" and exponent forms.
        Pattern p = Pattern.compile("-?[0-9]+\\.?[0-9]*");
        Matcher m = p.matcher(string);
        return m.matches();
    }

    public static double numberFromString(String string) {
        double d = 0;
        if (!NumberUtil.isNumber(string)) {
            return d;
        }
        try {
            d = Double.valueOf(string);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return d;
    }

    public static String stringFromDouble(double value) {
        // "0.##" drops trailing zeros and rounds to two places, e.g. 3.456 → "3.46", 2.0 → "2".
        DecimalFormat formatter = new DecimalFormat("0.##");
        return formatter.format(value);
    }
}
