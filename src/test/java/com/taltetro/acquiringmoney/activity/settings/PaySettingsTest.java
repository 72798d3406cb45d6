/*
 * Checks that the Alipay, WeChat and SiSSPay settings screens save what is typed and show it
 * again. edit opens each screen from the cashier's menu, fills it, and runs it through pause, stop
 * and destroy. It then builds a fresh instance from the same intent. The test checks both the
 * database and that fresh instance. assertStoredEncrypted requires the secret values to be stored
 * encrypted with LibUtil and to decrypt back to the typed text. The SiSSPay flag, branch number
 * and branch name are compared as plain text.
 */
package com.taltetro.acquiringmoney.activity.settings;

import static com.taltetro.acquiringmoney.AppDriver.cashier;
import static com.taltetro.acquiringmoney.AppDriver.context;
import static com.taltetro.acquiringmoney.AppDriver.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import com.taltetro.acquiringmoney.AppDefine;
import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.activity.MoneyInputActivity;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.utils.LibUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaySettingsTest {

    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Opens the screen of a menu item, lets the test fill it, then leaves it (pause). */
    private static <T extends Activity> T edit(MoneyInputActivity money, int item, Class<T> type, java.util.function.Consumer<T> fill) {
        shadowOf(money).clickMenuItem(item);
        Intent intent = next(money);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        fill.accept(controller.get());
        // The whole teardown runs before rebuilding, so the returned instance can only show values
        // it loaded from storage.
        controller.pause().stop().destroy();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The stored value must differ from the plain text and must decrypt back to it with a LibUtil
     * built on the test context.
     */
    private static void assertStoredEncrypted(String key, String plain) {
        String stored = DatabaseManager.getSystemParam(key);
        assertFalse(stored.equals(plain));
        assertEquals(plain, new LibUtil(context()).Decrypt(stored));
    }

    @Test
    public void alipayWeChatAndSiSSPayParametersAreStoredAndShownAgain() {
        MoneyInputActivity money = cashier();

        AliPaySettingActivity alipay = edit(money, R.id.action_alipay_settings, AliPaySettingActivity.class, s -> {
            type(s, R.id.editTextAppId, "2088000000000001");
            type(s, R.id.editTextStoreId, "门店01");
        });
        assertStoredEncrypted(AppDefine.aliPayAppID, "2088000000000001");
        assertStoredEncrypted(AppDefine.aliPayStoreID, "门店01");
        assertEquals("2088000000000001", text(alipay, R.id.editTextAppId));
        assertEquals("门店01", text(alipay, R.id.editTextStoreId));
        // Clicking the message label must start the Alipay authorization screen.
        alipay.findViewById(R.id.textViewLabelMessage).performClick();
        assertEquals(AliPayAuthorizationActivity.class.getName(), next(alipay).getComponent().getClassName());

        WxPaySettingActivity wx = edit(money, R.id.action_wxpay_settings, WxPaySettingActivity.class,
                s -> type(s, R.id.editTextSubMchId, "1900000109"));
        assertStoredEncrypted(AppDefine.wxPaySubMchId, "1900000109");
        assertEquals("1900000109", text(wx, R.id.editTextSubMchId));

        SiSSPaySettingActivity siss = edit(money, R.id.action_sisspay_settings, SiSSPaySettingActivity.class, s -> {
            ((Switch) s.findViewById(R.id.switchUseSissPay)).setChecked(true);
            type(s, R.id.editTextShopNo, "SHOP001");
            type(s, R.id.editTextBranchNo, "0008");
            type(s, R.id.editTextBranchName, "南山店");
        });
        // The switch is stored as "1", and the branch number and name are stored unencrypted,
        // unlike the shop number.
        assertEquals("1", DatabaseManager.getSystemParam(AppDefine.useSissPay));
        assertStoredEncrypted(AppDefine.sissPayShopNo, "SHOP001");
        assertEquals("0008", DatabaseManager.getSystemParam(AppDefine.sissPayBranchNo));
        assertEquals("南山店", DatabaseManager.getSystemParam(AppDefine.branchName));
        assertTrue(((Switch) siss.findViewById(R.id.switchUseSissPay)).isChecked());
        assertEquals("SHOP001", text(siss, R.id.editTextShopNo));
        assertEquals("0008", text(siss, R.id.editTextBranchNo));
        assertEquals("南山店", text(siss, R.id.editTextBranchName));
    }
}
