/*
 * Carries an update-check reply: an int code, message, two version strings, a URL and an app code.
 */
package com.taltetro.acquiringmoney.model;

public class CheckUpdateResponse {
    public int code;
    public String msg;
    public String Version;
    public String MinVersion;
    public String URL;
    public String app_code;
}
