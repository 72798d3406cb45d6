/*
 * Covers payments with SiSSPay switched on before each test, for either pay button. The stored way
 * follows the scanned code, not the button: the WeChat button with one code gives SZF, and the
 * Alipay button with another gives SWX. paidBill checks the common outcome of a successful
 * payment. Other tests wait for the buyer, retry the scanner after a failure, delay polling while
 * paused, and write the exchange to a log file.
 */
package com.taltetro.acquiringmoney.fragment;

import static com.taltetro.acquiringmoney.AppDriver.buyer;
import static com.taltetro.acquiringmoney.AppDriver.checkout;
import static com.taltetro.acquiringmoney.AppDriver.context;
import static com.taltetro.acquiringmoney.AppDriver.dialog;
import static com.taltetro.acquiringmoney.AppDriver.qrCode;
import static com.taltetro.acquiringmoney.AppDriver.recreateView;
import static com.taltetro.acquiringmoney.AppDriver.scan;
import static com.taltetro.acquiringmoney.AppDriver.startPayment;
import static com.taltetro.acquiringmoney.AppDriver.tap;
import static com.taltetro.acquiringmoney.AppDriver.waitFor;
import static com.taltetro.acquiringmoney.AppDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.ImageView;

import com.taltetro.acquiringmoney.AppDefine;
import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.activity.PaymentActivity;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.model.Enums;
import com.taltetro.acquiringmoney.model.TransactionBill;
import com.taltetro.utils.LibUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * SiSSPay payments: the money input screen with useSissPay on, SiSSPayFragment and
 * SiSSPayViewModel, through the stand-in gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class SiSSPayFragmentTest {

    @Before
    public void switchSiSSPayOn() {
        // Stores both parameters the way the settings screen does: the flag as "1" and the shop
        // number encrypted with LibUtil.
        DatabaseManager.setSystemParam(AppDefine.useSissPay, "1");
        DatabaseManager.setSystemParam(AppDefine.sissPayShopNo, new LibUtil(context()).Encrypt("SHOP001"));
    }

    /**
     * Confirms the success dialog and checks RESULT_OK. Exactly one bill must be stored, with
     * 20-digit numbers and an OrgTradeTime shaped like yyyy-MM-dd HH:mm:ss. The bill is returned
     * for each test's own checks.
     */
    private static TransactionBill paidBill(PaymentActivity payment) {
        waitForDialog("交易成功");
        tap(true);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        ArrayList<TransactionBill> bills = new ArrayList<>();
        DatabaseManager.queryTransactionBills(bills);
        assertEquals(1, bills.size());
        TransactionBill bill = bills.get(0);
        assertTrue(bill.billNo, bill.billNo.matches("\\d{20}"));
        assertTrue(bill.transactionNo, bill.transactionNo.matches("\\d{20}"));
        assertTrue(bill.OrgTradeTime, bill.OrgTradeTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        return bill;
    }

    @Test
    public void scannedAlipayCodeIsStoredAsSZF() {
        // The WeChat button still yields SZF here, because the scanned code decides the way.
        PaymentActivity payment = checkout("20", R.id.buttonWxpay);
        scan(payment, "281234567890123456");
        TransactionBill bill = paidBill(payment);
        assertEquals(Enums.PaymentWay.SZF.getValue(), bill.paymentWay);
        assertEquals(20, bill.amount, 0);
    }

    @Test
    public void scannedWeChatCodeIsStoredAsSWX() {
        PaymentActivity payment = checkout("30", R.id.buttonAlipay);
        scan(payment, "111234567890123456");
        assertEquals(Enums.PaymentWay.SWX.getValue(), paidBill(payment).paymentWay);
    }

    @Test
    public void waitingPaymentSucceedsAfterTheBuyerPays() {
        // This code and amount make the gateway wait, shown by the waiting dialog, until
        // buyer("pay") completes the trade.
        PaymentActivity payment = checkout("1999", R.id.buttonAlipay);
        scan(payment, "251234567890123456");
        waitForDialog("等待用户支付...");
        buyer("pay", "251234567890123456");
        assertEquals(1999, paidBill(payment).amount, 0);
    }

    @Test
    public void refusedCodeFailsAndTheScannerStartsAgain() {
        PaymentActivity payment = checkout("9", R.id.buttonAlipay);
        // The refused code shows its reason. Confirming the dialog must start the scanner again,
        // so a second scan is paid.
        scan(payment, "991234567890123456");
        waitForDialog("交易失败");
        assertEquals("付款码无效", dialog().getContentText());
        tap(true);
        scan(payment, "261234567890123456");
        assertEquals(Enums.PaymentWay.SZF.getValue(), paidBill(payment).paymentWay);
    }

    @Test
    public void failedPollingStartsTheScannerAgain() {
        // After the buyer closes the trade, polling fails. Confirming must restart the scanner,
        // and the new code is paid after another wait.
        PaymentActivity payment = checkout("3000", R.id.buttonAlipay);
        scan(payment, "151234567890123456");
        waitForDialog("等待用户支付...");
        buyer("close", "151234567890123456");
        waitForDialog("交易失败");
        tap(true);
        scan(payment, "261234567890123456");
        waitForDialog("等待用户支付...");
        buyer("pay", "261234567890123456");
        assertEquals(Enums.PaymentWay.SZF.getValue(), paidBill(payment).paymentWay);
    }

    @Test
    public void recreatedViewGetsItsOwnScanner() {
        PaymentActivity payment = checkout("20", R.id.buttonWxpay);
        recreateView(payment);
        scan(payment, "281234567890123456");
        assertEquals(20, paidBill(payment).amount, 0);
    }

    @Test
    public void qrCodeAnsweredWhilePausedPollsOnlyOnceResumed() {
        ActivityController<PaymentActivity> controller = startPayment("45", R.id.buttonWxpay);
        SiSSPayFragment fragment = (SiSSPayFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        controller.get().findViewById(R.id.theScanButton).performClick();
        controller.pause();
        waitFor(() -> ((ImageView) controller.get().findViewById(R.id.theQRCodeImageView)).getDrawable() != null);
        // While paused, the answered QR code starts no task. queryTask must be set as soon as
        // resume returns, without any wait.
        assertNull(fragment.queryTask);
        controller.resume();
        assertNotNull(fragment.queryTask);
        controller.pause();
    }

    @Test
    public void qrCodeIsPaidByTheBuyer() {
        PaymentActivity payment = checkout("45", R.id.buttonWxpay);
        // This QR payment, started from the WeChat button, is stored as SWX.
        payment.findViewById(R.id.theScanButton).performClick();
        buyer("pay", qrCode(payment));
        assertEquals(Enums.PaymentWay.SWX.getValue(), paidBill(payment).paymentWay);
    }

    @Test
    public void requestsAndRepliesGoToTheLogFileWhenLoggingIsOn() throws Exception {
        // With LogEnable on, the payment appends its steps to AcquiringMoney/log.txt on external
        // storage. Each entry has a "++++" heading followed by CRLF. The success entry carries the
        // bill number, and the scanned code must appear as well.
        DatabaseManager.setSystemParam("LogEnable", "1");
        PaymentActivity payment = checkout("1500", R.id.buttonAlipay);
        scan(payment, "271234567890123456");
        waitForDialog("等待用户支付...");
        buyer("pay", "271234567890123456");
        TransactionBill bill = paidBill(payment);

        File log = new File(Environment.getExternalStorageDirectory(), "AcquiringMoney/log.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        for (String entry : new String[]{"++++CREATE TRANS\r\nPARAM: ", "++++CREATE TRANS RETURN\r\nRESPONSE: ",
                "++++QUERY TRANS STATE\r\n", "++++QUERY TRANS STATE RETURN\r\n", "++++PAY SUCCESS\r\nOUTTRADENO: " + bill.billNo}) {
            assertTrue(entry, text.contains(entry));
        }
        assertTrue(text.contains("271234567890123456"));
    }
}
