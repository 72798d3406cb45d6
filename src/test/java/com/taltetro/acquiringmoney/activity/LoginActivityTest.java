package com.taltetro.acquiringmoney.activity;

import static com.taltetro.acquiringmoney.AppDriver.context;
import static com.taltetro.acquiringmoney.AppDriver.dialog;
import static com.taltetro.acquiringmoney.AppDriver.login;
import static com.taltetro.acquiringmoney.AppDriver.next;
import static com.taltetro.acquiringmoney.AppDriver.server;
import static com.taltetro.acquiringmoney.AppDriver.tap;
import static com.taltetro.acquiringmoney.AppDriver.waitFor;
import static com.taltetro.acquiringmoney.AppDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.EditText;

import com.taltetro.acquiringmoney.AppDefine;
import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Polls with peek, which leaves the intent in place, then takes it with next, which also
     * asserts that an activity was started.
     */
    private static String nextScreen(LoginActivity login) {
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login).getComponent().getClassName();
    }

    @Test
    public void rightPasswordSavesTheUserAndOpensMoneyInput() {
        server().setVersions("1.0.0", "0.9.0", null);
        // A different saved user is stored first, so the check below shows that login replaced it.
        DatabaseManager.setSystemParam(AppDefine.loginUser, "1002");

        LoginActivity login = login("1001", "1001");

        assertEquals(MoneyInputActivity.class.getName(), nextScreen(login));
        assertEquals("1001", DatabaseManager.getSystemParam(AppDefine.loginUser));
        // The password field is cleared once login succeeds.
        assertEquals("", ((EditText) login.findViewById(R.id.editTextPassword)).getText().toString());
    }

    @Test
    public void emptyUserAndWrongPasswordAreRefused() {
        LoginActivity login = login("", "1001");
        // An empty user is refused even with the right password.
        assertEquals("请输入用户", dialog().getTitleText());

        login.findViewById(R.id.buttonConfirm).performClick();
        ((EditText) login.findViewById(R.id.editTextUser)).setText("1001");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("1234");
        login.findViewById(R.id.buttonConfirm).performClick();
        // A wrong password for an existing user brings up the login-failed dialog.
        assertEquals("登录失败", dialog().getTitleText());

        assertNull(shadowOf(login).getNextStartedActivity());
        // After both refusals no screen was started and no user was saved.
        assertEquals("", DatabaseManager.getSystemParam(AppDefine.loginUser));
    }

    @Test
    public void newerVersionAsksAndNoGoesOn() {
        // Version 1.1.0 over a minimum of 0.9.0 makes the app ask about the new version; tapping
        // cancel goes on to money input.
        server().setVersions("1.1.0", "0.9.0", null);

        LoginActivity login = login("1001", "1001");

        waitForDialog("检测到新版本");
        tap(false);
        assertEquals(MoneyInputActivity.class.getName(), nextScreen(login));
    }

    @Test
    public void noUpdateServerStillLetsTheUserIn() {
        String port = System.getProperty("http.proxyPort");
        // Port 1 reaches no server, and login must still reach money input; finally restores the
        // port for later tests.
        System.setProperty("http.proxyPort", "1");
        try {
            assertEquals(MoneyInputActivity.class.getName(), nextScreen(login("1001", "1001")));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void newerMinimumVersionDownloadsThePackageAndRefusesItsSignature() throws Exception {
        // A minimum of 1.1.0 forces a download; the bytes are no signed package, so after saving
        // them the app stays on login and does not finish.
        byte[] apk = "not a signed package".getBytes(StandardCharsets.UTF_8);
        server().setVersions("1.2.0", "1.1.0", apk);
        File file = new File(Environment.getExternalStorageDirectory(), "Download/PaymentApp.apk");

        LoginActivity login = login("1001", "1001");

        // Waits until the file exists and the latest dialog is no longer showing.
        waitFor(() -> file.exists() && !dialog().isShowing());
        assertEquals(new String(apk, StandardCharsets.UTF_8), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void versionPartsCompareAsNumbers() {
        // Sets the installed version to 1.10.0. Compared part by part as numbers, 10 > 9, so 1.9.0
        // is not newer and login goes on; compared as text, "1.10.0" would sort before "1.9.0".
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionName = "1.10.0";
        server().setVersions("1.9.0", "1.9.0", null);
        assertEquals(MoneyInputActivity.class.getName(), nextScreen(login("1001", "1001")));
    }

    @Test
    public void failedDownloadLeavesNoOlderPackageToInstall() throws Exception {
        // A package left from before must be deleted when the new download fails, here with no
        // package bytes set on the server.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/PaymentApp.apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "an earlier package".getBytes(StandardCharsets.UTF_8));
        server().setVersions("1.2.0", "1.1.0", null);

        LoginActivity login = login("1001", "1001");

        waitFor(() -> !dialog().isShowing());
        assertFalse(file.exists());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
