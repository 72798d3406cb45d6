/*
 * Drives the password change screen opened from the cashier's menu and checks the whole flow. The
 * helper change fills the three fields and presses confirm. The single test tries a wrong current
 * password, then a mismatched repeat, then a valid change. Two logins then prove that the old
 * password fails and only the new one is accepted.
 */
package com.taltetro.acquiringmoney.activity;

import static com.taltetro.acquiringmoney.AppDriver.cashier;
import static com.taltetro.acquiringmoney.AppDriver.dialog;
import static com.taltetro.acquiringmoney.AppDriver.login;
import static com.taltetro.acquiringmoney.AppDriver.next;
import static com.taltetro.acquiringmoney.AppDriver.open;
import static com.taltetro.acquiringmoney.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.taltetro.acquiringmoney.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordManageActivityTest {

    /**
     * Sets the current, new and repeated password before clicking, so the screen validates all
     * three together. Each call leaves a result dialog, which the caller reads through dialog().
     */
    private static void change(PasswordManageActivity screen, String current, String password, String repeat) {
        ((EditText) screen.findViewById(R.id.editTextCurrentPassword)).setText(current);
        ((EditText) screen.findViewById(R.id.editTextNewPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.editTextConfirmPassword)).setText(repeat);
        screen.findViewById(R.id.buttonConfirm).performClick();
    }

    @Test
    public void changedPasswordIsTheOneLoginTakes() {
        MoneyInputActivity money = cashier();
        shadowOf(money).clickMenuItem(R.id.action_password);
        PasswordManageActivity screen = open(PasswordManageActivity.class, next(money));

        // The current password is 1001, the value accepted two calls later, so 1234 is rejected
        // even though the new pair matches.
        change(screen, "1234", "8888", "8888");
        assertEquals("当前密码校验失败", dialog().getTitleText());
        change(screen, "1001", "8888", "8889");
        assertEquals("新的密码和重复密码不一致", dialog().getTitleText());
        change(screen, "1001", "8888", "8888");
        assertEquals("操作成功", dialog().getTitleText());

        // The old password must now fail. The next login's activity starts asynchronously, so the
        // test waits for it before checking its class.
        login("1001", "1001");
        assertEquals("登录失败", dialog().getTitleText());
        LoginActivity login = login("1001", "8888");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MoneyInputActivity.class.getName(), next(login).getComponent().getClassName());
    }
}
