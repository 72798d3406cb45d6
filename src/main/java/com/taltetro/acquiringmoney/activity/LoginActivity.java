/*
 * Login screen that checks the operator against the database, remembers the user name, and then
 * asks the update server whether this build is current before it opens the money input screen. The
 * confirm button's listener drives the flow. It validates the input, POSTs to the update URL, and
 * then continues, forces a download or offers one, based on compareVersion against the response's
 * minimum and latest versions. updateApk downloads on a worker thread and returns to the UI
 * thread. It launches the installer only when hasSameSignatureAsInstalled accepts the file.
 */
package com.taltetro.acquiringmoney.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.transition.Fade;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.taltetro.acquiringmoney.AppDefine;
import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.model.CheckUpdateResponse;
import com.taltetro.utils.urlsession.URLSession;
import com.taltetro.utils.urlsession.URLSessionResultCode;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private EditText mEditTextUser;
    private EditText mEditTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // On Lollipop and later, the layout extends under the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(option);
        }
        getSupportActionBar().hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setEnterTransition(new Fade().setDuration(500));
            getWindow().setExitTransition(new Fade().setDuration(500));
        }
        setupUI();
    }

    private void setupUI() {
        mEditTextUser = (EditText) findViewById(R.id.editTextUser);
        mEditTextPassword = (EditText) findViewById(R.id.editTextPassword);

        // Pre-fills the last user who logged in successfully, or "1001" when none is stored.
        final String code = DatabaseManager.getSystemParam(AppDefine.loginUser, "1001");
        // Places the cursor after the pre-filled text.
        mEditTextUser.setText(code);        mEditTextUser.setSelection(code.length());

        Button mButtonConfirm = (Button) findViewById(R.id.buttonConfirm);
        mButtonConfirm.setOnClickListener(v -> {
            String user = mEditTextUser.getText().toString();
            String password = mEditTextPassword.getText().toString();
            // Checks run in order: an empty user name, then the database password check. Only when
            // both pass does login proceed.
            if (user.isEmpty()) new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("请输入用户")
                    .show();

            else if (!DatabaseManager.checkOperatorPassword(LoginActivity.this, user, password))
                new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("登录失败")
                .setContentText("用户密码校验失败")
                .show();

            else {

                JSONObject param = new JSONObject();
                try {
                    param.put("app_code", "YOUR_APP_CODE");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The user is saved only after the password check passes, so a failed attempt
                // never replaces the pre-filled name.
                DatabaseManager.setSystemParam(AppDefine.loginUser, user);
                mEditTextPassword.setText("");

                SweetAlertDialog progressDialog = new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                progressDialog.setTitleText("正在检查更新...");
                progressDialog.show();

                // The Handler is created here on the main thread and passed with the request,
                // alongside the callback that decides where to go next.
                URLSession.shareInstance().startPostTask(AppDefine.checkUpdate, param, new Handler(), (resultCode, responseData, errMessage) -> {
                    // A failed update check does not block login; the app goes straight to the
                    // money input screen.
                    if (resultCode != URLSessionResultCode.SUCCESS) {
                        progressDialog.cancel();
                        presentActivity(MoneyInputActivity.class);
                    }
                    else {
                        CheckUpdateResponse checkUpdateResponse = new Gson().fromJson(responseData.toString(), CheckUpdateResponse.class);
                        // A missing response or code 0 means there is no update to consider.
                        if(checkUpdateResponse == null || checkUpdateResponse.code == 0) {
                            progressDialog.cancel();
                            presentActivity(MoneyInputActivity.class);
                        }
                        else {
                            PackageManager mPackageManager = getPackageManager();
                            PackageInfo info = null;
                            try {
                                info = mPackageManager.getPackageInfo(getPackageName(), 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            // If the app's own version cannot be read, the update is skipped
                            // rather than guessed at.
                            if (info == null) {
                                progressDialog.cancel();
                                presentActivity(MoneyInputActivity.class);
                            }
                            else if (compareVersion(info.versionName, checkUpdateResponse.MinVersion) < 0) {
                                updateApk(progressDialog, checkUpdateResponse);
                            }
                            else if (compareVersion(info.versionName, checkUpdateResponse.Version) < 0) {
                                progressDialog.cancel();
                                new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.NORMAL_TYPE)
                                        .setTitleText("检测到新版本")
                                        .setContentText("请选择是否更新")
                                        .setCancelText("否")
                                        .setConfirmText("是")
                                        .setCancelClickListener(sweetAlertDialog -> {
                                            sweetAlertDialog.cancel();
                                            presentActivity(MoneyInputActivity.class);
                                        })
                                        .setConfirmClickListener(sweetAlertDialog -> {
                                            // Accepting the optional update shows a separate
                                            // progress dialog for the download.
                                            SweetAlertDialog downloadProgressDialog = new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.PROGRESS_TYPE);
                                            downloadProgressDialog.setTitleText("正在获取更新...");
                                            downloadProgressDialog.show();
                                            updateApk(downloadProgressDialog, checkUpdateResponse);
                                        })
                                        .show();
                            }
                            else {
                                // The installed version is at least Version, so no update is
                                // needed.
                                progressDialog.cancel();
                                presentActivity(MoneyInputActivity.class);
                            }
                        }
                    }
                });
            }
        });
    }

    // Downloads the new package in the background, then hands it to the installer and exits
    private void updateApk(SweetAlertDialog progressDialog, final CheckUpdateResponse checkUpdateResponse) {
        // Target folder for the package; the install step below rebuilds the same path to locate
        // it.
        final String path = Environment.getExternalStorageDirectory().getPath() + "/Download/";
        // Runs the download off the UI thread because it does network and file I/O.
        new Thread(() ->{
            try {
                URLSession.downLoadFromUrl(checkUpdateResponse.URL, "PaymentApp.apk", path);
            } catch (Exception e) {
                e.printStackTrace();
                // No package from an earlier update may stand in for the one that failed.
                new File(path, "PaymentApp.apk").delete();
            }
            // Runs on the UI thread whether or not the download succeeded, so the progress dialog
            // always closes.
            runOnUiThread(() -> {
                progressDialog.cancel();
                String filePath = Environment.getExternalStorageDirectory()
                        .getPath() + "/Download/PaymentApp.apk";
                File apkFile = new File(filePath);
                // If the file is missing or fails the signature check, nothing is launched and the
                // user stays on the login screen.
                if (apkFile.exists() && hasSameSignatureAsInstalled(apkFile)) {
                    Intent intentApk = new Intent(Intent.ACTION_VIEW);
                    // Needed so the installer opens as its own task.
                    intentApk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentApk.setDataAndType(Uri.fromFile(apkFile),
                            "application/vnd.android.package-archive");
                    startActivity(intentApk);
                    // Ends this process right after the installer is started.
                    System.exit(0);
                }
            });
        }).start();
    }

    /**
     * Compares dotted versions part by part as numbers, so 1.10 comes after 1.9. A part counts by
     * its leading digits, and a missing or digitless part counts as 0.
     */
    private static int compareVersion(String version, String other) {
        // The dot is escaped because split takes a regex; an unescaped dot would match every
        // character.
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        // Runs to the longer array's length, and missing parts count as 0, so "1.0" equals "1".
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int result = Long.compare(versionPart(parts, i), versionPart(otherParts, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        // Removes everything from the first non-digit onward: "3-beta" becomes "3", and "rc1"
        // becomes "", which counts as 0.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        // A digit run beyond long range makes parseLong throw NumberFormatException.
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * Accepts a downloaded package only if it has this app's package name and the same signing
     * certificates as the installed copy.
     */
    private boolean hasSameSignatureAsInstalled(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        // Rejects archives the PackageManager cannot parse, unsigned archives, and archives built
        // for another package.
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element in order, so every
            // certificate must match at the same position.
            return installedInfo.signatures != null
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If the installed package cannot be looked up, the archive cannot be verified and is
            // rejected.
            return false;
        }
    }
}
