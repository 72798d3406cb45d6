/*
 * Drives the money input screen from AppDriver.cashier through keypad taps, pay buttons and menu
 * items, then checks the amounts, payment ways and screens that follow. display reads the amount
 * text that the keypad builds. verify fills the password dialog that guarded settings open. The
 * last test adds a second operator with a smaller grant and logs it in, so the database then holds
 * both 1001 and 2001.
 */
package com.taltetro.acquiringmoney.activity;

import static com.taltetro.acquiringmoney.AppDriver.cashier;
import static com.taltetro.acquiringmoney.AppDriver.context;
import static com.taltetro.acquiringmoney.AppDriver.dialog;
import static com.taltetro.acquiringmoney.AppDriver.idle;
import static com.taltetro.acquiringmoney.AppDriver.key;
import static com.taltetro.acquiringmoney.AppDriver.login;
import static com.taltetro.acquiringmoney.AppDriver.next;
import static com.taltetro.acquiringmoney.AppDriver.open;
import static com.taltetro.acquiringmoney.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.taltetro.acquiringmoney.AppDefine;
import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.activity.settings.AliPaySettingActivity;
import com.taltetro.acquiringmoney.activity.settings.DeviceSettingsActivity;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.dialog.PasswordVerifyDialogFragment;
import com.taltetro.acquiringmoney.model.Enums;
import com.taltetro.acquiringmoney.model.Operator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoneyInputActivityTest {

    static String display(MoneyInputActivity screen) {
        return ((TextView) screen.findViewById(R.id.textViewMoney)).getText().toString();
    }

    @Test
    public void keyedAmountStartsPaymentWithAmountAndWay() {
        MoneyInputActivity screen = cashier();

        // Shows the keypad rules: the second "." and the second "－" are ignored and "←" removes
        // the 1, leaving "12.5＋3－2"; "＝" then gives 12.5 + 3 − 2 = 13.5.
        key(screen, "1", "2", ".", "5", ".", "＋", "3", "－", "－", "1", "←", "2");
        assertEquals("12.5＋3－2", display(screen));
        key(screen, "＝");
        assertEquals("13.5", display(screen));
        // Alipay sends the total as a double extra and ZFB as the way.
        screen.findViewById(R.id.buttonAlipay).performClick();

        Intent payment = next(screen);
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(13.5, payment.getDoubleExtra(AppDefine.paymentAmount, 0), 0);
        assertEquals(Enums.PaymentWay.ZFB.getValue(), payment.getIntExtra(AppDefine.paymentWay, -1));

        // Returning RESULT_OK from payment resets the display to "0".
        shadowOf(screen).receiveResult(payment, Activity.RESULT_OK, null);
        assertEquals("0", display(screen));

        // With useSissPay set to "1", the WeChat button is expected to send the SWX way.
        DatabaseManager.setSystemParam(AppDefine.useSissPay, "1");
        // The keys ".5" and then "C" clear the entry, so only 7 is sent.
        key(screen, ".", "5", "C", "7");
        screen.findViewById(R.id.buttonWxpay).performClick();
        payment = next(screen);
        assertEquals(7, payment.getDoubleExtra(AppDefine.paymentAmount, 0), 0);
        assertEquals(Enums.PaymentWay.SWX.getValue(), payment.getIntExtra(AppDefine.paymentWay, -1));
    }

    @Test
    public void noAmountOrANegativeTotalIsRefused() {
        MoneyInputActivity screen = cashier();

        screen.findViewById(R.id.buttonWxpay).performClick();
        // With nothing keyed, paying is refused.
        assertEquals("收款金额错误", dialog().getTitleText());

        // The entry 1 － 2 totals −1, which is refused the same way and starts no payment.
        key(screen, "1", "－", "2");
        screen.findViewById(R.id.buttonAlipay).performClick();
        assertEquals("收款金额错误", dialog().getTitleText());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private static PasswordVerifyDialogFragment verify(MoneyInputActivity screen, String user, String password) {
        // Runs the looper so that the dialog fragment is added; the lookup assumes it is the
        // screen's first fragment.
        idle();
        PasswordVerifyDialogFragment fragment = (PasswordVerifyDialogFragment) screen.getSupportFragmentManager().getFragments().get(0);
        ((EditText) fragment.getDialog().findViewById(R.id.editTextUser)).setText(user);
        ((EditText) fragment.getDialog().findViewById(R.id.editTextPassword)).setText(password);
        fragment.getDialog().findViewById(R.id.buttonConfirm).performClick();
        // Runs the looper again so that the check's dialog or next screen is in place before the
        // caller looks.
        idle();
        return fragment;
    }

    @Test
    public void settingsNeedTheSystemSettingGrant() {
        // The seeded 1001, with grant 3, opens device settings and the query screen from the menu
        // with no password dialog.
        MoneyInputActivity admin = cashier();
        shadowOf(admin).clickMenuItem(R.id.action_device_settings);
        assertEquals(DeviceSettingsActivity.class.getName(), next(admin).getComponent().getClassName());
        shadowOf(admin).clickMenuItem(R.id.action_query);
        assertEquals(TransactionQueryActivity.class.getName(), next(admin).getComponent().getClassName());

        Operator cashier = new Operator();
        cashier.code = "2001";
        cashier.password = "2001";
        // Grant 0x2 lacks the 0x1 bit that the administrator's grant of 3 has.
        cashier.grant = 0x2;
        DatabaseManager.addOperator(context(), cashier);
        LoginActivity login = login("2001", "2001");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MoneyInputActivity screen = open(MoneyInputActivity.class, next(login));

        shadowOf(screen).clickMenuItem(R.id.action_alipay_settings);
        // A user without the grant is refused even with its own credentials, and so is 1001 with a
        // wrong password; neither attempt opens a screen.
        verify(screen, "2001", "2001");
        assertEquals("权限验证失败", dialog().getTitleText());
        shadowOf(screen).clickMenuItem(R.id.action_alipay_settings);
        verify(screen, "1001", "1234");
        assertEquals("权限验证失败", dialog().getTitleText());
        assertNull(shadowOf(screen).getNextStartedActivity());

        shadowOf(screen).clickMenuItem(R.id.action_alipay_settings);
        // Only 1001 with its right password opens AliPay settings.
        verify(screen, "1001", "1001");
        assertEquals(AliPaySettingActivity.class.getName(), next(screen).getComponent().getClassName());
    }
}
