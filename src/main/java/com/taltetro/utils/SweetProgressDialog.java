/*
 * Builds, styles and shows a progress dialog with a given title, returning it so the caller can
 * dismiss it later.
 */
package com.taltetro.utils;

import android.content.Context;
import android.graphics.Color;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class SweetProgressDialog {
    public SweetAlertDialog show(Context context, String title) {
        SweetAlertDialog progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText(title);
        // The user cannot cancel it, so the caller must dismiss the returned dialog itself.
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }
}
