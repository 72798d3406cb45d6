/*
 * Runs every test twice through the parameterized runner, once for Alipay and once for WeChat.
 * Each row names the pay button, the expected PaymentWay, a code the chosen channel accepts, and a
 * code belonging to the other wallet. Tests go from checkout to a scan or a QR display and use
 * buyer() to pay or close the trade on the gateway side. They check the result dialog, the
 * activity's result and the bills in the database. The amounts 1200 and 1500 make the screen poll
 * the trade state, and restartServer and setBusy push that polling into lost trades and gateway
 * errors.
 */
package com.taltetro.acquiringmoney.fragment;

import static com.taltetro.acquiringmoney.AppDriver.buyer;
import static com.taltetro.acquiringmoney.AppDriver.checkout;
import static com.taltetro.acquiringmoney.AppDriver.dialog;
import static com.taltetro.acquiringmoney.AppDriver.idle;
import static com.taltetro.acquiringmoney.AppDriver.qrCode;
import static com.taltetro.acquiringmoney.AppDriver.recreateView;
import static com.taltetro.acquiringmoney.AppDriver.restartServer;
import static com.taltetro.acquiringmoney.AppDriver.scan;
import static com.taltetro.acquiringmoney.AppDriver.server;
import static com.taltetro.acquiringmoney.AppDriver.startPayment;
import static com.taltetro.acquiringmoney.AppDriver.tap;
import static com.taltetro.acquiringmoney.AppDriver.waitFor;
import static com.taltetro.acquiringmoney.AppDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.taltetro.acquiringmoney.R;
import com.taltetro.acquiringmoney.activity.PaymentActivity;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.model.Enums;
import com.taltetro.acquiringmoney.model.TransactionBill;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Alipay (AlipayFragmentV2) and WeChat (WxPayFragment) payments, from the money input screen
 * through the stand-in gateways to the stored bill.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CodePaymentTest {
    private final int button;
    private final Enums.PaymentWay way;
    private final String code;
    private final String otherWalletsCode;

    /**
     * The name is used only to label the run through {0} and is not kept.
     */
    public CodePaymentTest(String name, int button, Enums.PaymentWay way, String code, String otherWalletsCode) {
        this.button = button;
        this.way = way;
        this.code = code;
        this.otherWalletsCode = otherWalletsCode;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> ways() {
        return Arrays.asList(
                new Object[]{"Alipay", R.id.buttonAlipay, Enums.PaymentWay.ZFB, "281234567890123456", "131234567890123456"},
                new Object[]{"WeChat", R.id.buttonWxpay, Enums.PaymentWay.WX, "131234567890123456", "281234567890123456"});
    }

    /**
     * queryTransactionBills fills the list passed in. The tests expect at most one bill, so index
     * 0 is the bill just paid.
     */
    private static ArrayList<TransactionBill> bills() {
        ArrayList<TransactionBill> bills = new ArrayList<>();
        DatabaseManager.queryTransactionBills(bills);
        return bills;
    }

    /**
     * Confirms the success dialog, after which the activity must be finishing with RESULT_OK. The
     * first stored bill must carry this channel's way value, the exact amount (delta 0), 20-digit
     * bill and transaction numbers, and operator 1001.
     */
    private void assertPaidAndStored(PaymentActivity payment, double amount) {
        waitForDialog("交易成功");
        tap(true);
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        TransactionBill bill = bills().get(0);
        assertEquals(way.getValue(), bill.paymentWay);
        assertEquals(amount, bill.amount, 0);
        assertTrue(bill.billNo, bill.billNo.matches("\\d{20}"));
        assertTrue(bill.transactionNo, bill.transactionNo.matches("\\d{20}"));
        assertEquals("1001", bill.operatorCode);
    }

    @Test
    public void scannedCodeIsPaidAtOnce() {
        PaymentActivity payment = checkout("12.5", button);
        scan(payment, code);
        assertPaidAndStored(payment, 12.5);
    }

    @Test
    public void paymentAboveTheBuyersLimitWaitsUntilTheBuyerPays() {
        // 1200 is not paid at once: the progress dialog shows while the screen polls, until
        // buyer("pay") completes the trade.
        PaymentActivity payment = checkout("1200", button);
        scan(payment, code);
        waitFor(() -> "正在查询交易状态".equals(dialog().getContentText()));
        buyer("pay", code);
        assertPaidAndStored(payment, 1200);
    }

    @Test
    public void codeOfAnotherWalletIsRefusedAndNothingStored() {
        PaymentActivity payment = checkout("8", button);
        // The other wallet's code is refused when the trade is created. The activity stays open
        // and no bill is written.
        scan(payment, otherWalletsCode);
        waitForDialog("创建交易单失败");
        assertTrue(dialog().getContentText(), dialog().getContentText().contains("付款码无效"));
        assertFalse(payment.isFinishing());
        assertTrue(bills().isEmpty());
    }

    @Test
    public void qrCodeShowsTheGatewaysCodeAndIsPaidByTheBuyer() {
        PaymentActivity payment = checkout("66", button);
        // The scan button switches the screen to QR mode. The image holds the gateway's code,
        // which qrCode reads back so the buyer can pay it.
        payment.findViewById(R.id.theScanButton).performClick();
        assertEquals(View.VISIBLE, payment.findViewById(R.id.theQRCodeImageView).getVisibility());
        String qr = qrCode(payment);
        assertTrue(qr, qr.contains("QR"));
        buyer("pay", qr);
        assertPaidAndStored(payment, 66);
    }

    @Test
    public void backCancelsWithoutABill() {
        PaymentActivity payment = checkout("5", button);
        // Back before any payment finishes with RESULT_CANCELED and writes no bill.
        payment.onBackPressed();
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        assertTrue(bills().isEmpty());
    }

    @Test
    public void tradeClosedByTheBuyerFails() {
        PaymentActivity payment = checkout("1500", button);
        scan(payment, code);
        waitFor(() -> "正在查询交易状态".equals(dialog().getContentText()));
        buyer("close", code);
        waitForDialog("交易失败");
        assertTrue(bills().isEmpty());
    }

    @Test
    public void tradeTheGatewayLostKeepsAlipayPollingAndFailsWeChat() throws Exception {
        PaymentActivity payment = checkout("1500", button);
        scan(payment, code);
        waitFor(() -> "正在查询交易状态".equals(dialog().getContentText()));
        // After the restart the gateway no longer knows the pending trade. Alipay keeps polling,
        // so after 3.5 s the progress dialog is still showing. WeChat instead ends with a failure
        // dialog giving the gateway's reason.
        restartServer();
        if (way == Enums.PaymentWay.ZFB) {
            Thread.sleep(3500);
            idle();
            assertEquals("正在查询交易状态", dialog().getContentText());
            assertTrue(dialog().isShowing());
        } else {
            waitForDialog("交易失败");
            assertEquals("此交易订单号不存在", dialog().getContentText());
        }
        assertTrue(bills().isEmpty());
    }

    @Test
    public void busyGatewayRefusesTheCodeAndTheScannerStartsAgain() {
        PaymentActivity payment = checkout("8", button);
        // While busy the gateway refuses trade creation. The flag is reset in finally even if the
        // wait fails. tap(true) then confirms the failure dialog, and a second scan, now accepted,
        // pays 8.
        server().setBusy(true);
        try {
            scan(payment, code);
            waitForDialog("创建交易单失败");
        } finally {
            server().setBusy(false);
        }
        tap(true);
        scan(payment, code);
        assertPaidAndStored(payment, 8);
    }

    @Test
    public void gatewayErrorWhilePollingEndsThePolling() throws Exception {
        PaymentActivity payment = checkout("1500", button);
        scan(payment, code);
        waitFor(() -> "正在查询交易状态".equals(dialog().getContentText()));
        // Keeps the progress dialog so the test can tell when another dialog replaces it, then
        // counts this activity's shown dialogs. After 3.5 s no new dialog has appeared and the
        // progress dialog is closed, so polling has stopped. The finally also closes the trade on
        // the buyer side.
        SweetAlertDialog progress = dialog();
        server().setBusy(true);
        try {
            waitFor(() -> dialog() != progress);
            long shown = ShadowDialog.getShownDialogs().stream().filter(d -> d.getOwnerActivity() == payment).count();
            Thread.sleep(3500);
            idle();
            assertEquals(shown, ShadowDialog.getShownDialogs().stream().filter(d -> d.getOwnerActivity() == payment).count());
            assertFalse(progress.isShowing());
        } finally {
            server().setBusy(false);
            buyer("close", code);
        }
    }

    @Test
    public void recreatedViewGetsItsOwnScanner() {
        PaymentActivity payment = checkout("12.5", button);
        // After the fragment's view is rebuilt, a scan must still reach a working scanner and
        // complete the payment.
        recreateView(payment);
        scan(payment, code);
        assertPaidAndStored(payment, 12.5);
    }

    @Test
    public void qrCodeAnsweredWhilePausedStartsNoPolling() {
        ActivityController<PaymentActivity> controller = startPayment("66", button);
        // The fragment's class decides which queryTask is read: WxPayFragment for the WeChat row,
        // AlipayFragmentV2 otherwise.
        Fragment fragment = controller.get().getSupportFragmentManager().getFragments().get(0);
        controller.get().findViewById(R.id.theScanButton).performClick();
        controller.pause();
        // The QR answer arrives while the activity is paused, so no query task may start until
        // resume. After resume the test waits for the task, then pauses again.
        waitFor(() -> ((ImageView) controller.get().findViewById(R.id.theQRCodeImageView)).getDrawable() != null);
        assertNull(fragment instanceof WxPayFragment ? ((WxPayFragment) fragment).queryTask : ((AlipayFragmentV2) fragment).queryTask);
        controller.resume();
        waitFor(() -> (fragment instanceof WxPayFragment ? ((WxPayFragment) fragment).queryTask : ((AlipayFragmentV2) fragment).queryTask) != null);
        controller.pause();
    }
}
