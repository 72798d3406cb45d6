package com.taltetro.acquiringmoney;

import static com.taltetro.acquiringmoney.AppDriver.buyer;
import static com.taltetro.acquiringmoney.AppDriver.context;
import static com.taltetro.acquiringmoney.AppDriver.server;
import static com.taltetro.acquiringmoney.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taltetro.acquiringmoney.SiSSPayViewModel.ResultCode;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.model.SiSSPayRequestParam;
import com.taltetro.acquiringmoney.model.SiSSPayResponse;
import com.taltetro.utils.LibUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BiConsumer;

/**
 * How SiSSPayViewModel turns the gateway's replies into result codes.
 */
@RunWith(RobolectricTestRunner.class)
public class SiSSPayViewModelTest {
    private Activity activity;
    private ResultCode code;
    private SiSSPayResponse response;
    private String message;

    @Before
    public void setUp() {
        server();
        // Stores a shop number, encrypted with LibUtil, as a system parameter before any request
        // is made.
        DatabaseManager.setSystemParam(AppDefine.sissPayShopNo, new LibUtil(context()).Encrypt("SHOP001"));
        // A bare Activity serves only as the context that makePayRequestParam takes.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private SiSSPayRequestParam param(double amount, String way, String authCode) {
        return SiSSPayViewModel.makePayRequestParam(activity, "20261217120000", amount, way, "", authCode);
    }

    private ResultCode call(BiConsumer<Handler, SiSSPayViewModel.CompleteBlock> request) {
        // Clearing code first makes waitFor wait for this request's block, not the one before;
        // response and message are not cleared here, but each block overwrites them.
        code = null;
        request.accept(new Handler(Looper.getMainLooper()), (resultCode, resultData, text) -> {
            code = resultCode;
            response = resultData;
            message = text;
        });
        // The block is posted through the main-looper Handler, which waitFor keeps running until
        // the code is set or 15 s pass.
        waitFor(() -> code != null);
        return code;
    }

    @Test
    public void createTransGivesSuccessProgressFailureOrException() {
        SiSSPayRequestParam paid = param(10, "ALI", "281234567890123456");
        assertEquals(ResultCode.SUCCESS, call((h, b) -> SiSSPayViewModel.createTrans(h, paid, b)));
        assertEquals("ALI", response.pay_way);
        assertEquals(paid.out_trade_no, response.out_trade_no);

        // Amount 1001 with this code is expected to leave the trade in progress rather than
        // settled.
        assertEquals(ResultCode.PROGRESS, call((h, b) -> SiSSPayViewModel.createTrans(h, param(1001, "ALI", "141234567890123456"), b)));

        assertEquals(ResultCode.FAILED, call((h, b) -> SiSSPayViewModel.createTrans(h, param(10, "ALI", "12345"), b)));
        assertEquals("付款码无效", message);

        SiSSPayRequestParam tampered = param(10, "WX", "131234567890123456");
        // Changing total_amount after the param is built makes the server reject the request with
        // the data-check message.
        tampered.total_amount = "0.01";
        assertEquals(ResultCode.FAILED, call((h, b) -> SiSSPayViewModel.createTrans(h, tampered, b)));
        assertEquals("请求数据校验失败", message);

        // The busy flag lives on the shared server, so finally clears it even if an assertion
        // fails; otherwise later requests in this run would also come back busy.
        server().setBusy(true);
        try {
            assertEquals(ResultCode.FAILED, call((h, b) -> SiSSPayViewModel.createTrans(h, param(10, "ALI", "281234567890123456"), b)));
            assertEquals("系统繁忙", message);
        } finally {
            server().setBusy(false);
        }

        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            assertEquals(ResultCode.EXCEPTION, call((h, b) -> SiSSPayViewModel.createTrans(h, param(10, "ALI", "281234567890123456"), b)));
            assertNull(response);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void queryTreatsUnknownAndWaitingTradesAsInProgress() {
        SiSSPayRequestParam unknown = param(10, "ALI", "281234567890123456");
        // A trade that was never created is treated as still in progress, not as failed.
        assertEquals(ResultCode.PROGRESS, call((h, b) -> SiSSPayViewModel.queryTransState(h, unknown, b)));

        SiSSPayRequestParam waiting = param(2000, "ALI", "291234567890123456");
        // Amount 2000 leaves this trade waiting for the buyer, as the next query shows.
        call((h, b) -> SiSSPayViewModel.createTrans(h, waiting, b));
        assertEquals(ResultCode.PROGRESS, call((h, b) -> SiSSPayViewModel.queryTransState(h, waiting, b)));
        buyer("pay", "291234567890123456");
        assertEquals(ResultCode.SUCCESS, call((h, b) -> SiSSPayViewModel.queryTransState(h, waiting, b)));
        assertEquals("TRADE_SUCCESS", response.trade_status);
    }

    @Test
    public void closedTradeFailsAScannedCodeButKeepsAQrCodePolling() {
        SiSSPayRequestParam scanned = param(3000, "WX", "151234567890123456");
        call((h, b) -> SiSSPayViewModel.createTrans(h, scanned, b));
        buyer("close", "151234567890123456");
        // For a scanned code, a trade that the buyer closed ends as FAILED with status
        // TRADE_CLOSED.
        assertEquals(ResultCode.FAILED, call((h, b) -> SiSSPayViewModel.queryTransState(h, scanned, b)));
        assertEquals("TRADE_CLOSED", response.trade_status);

        SiSSPayRequestParam qr = param(30, "WX", "");
        assertEquals(ResultCode.SUCCESS, call((h, b) -> SiSSPayViewModel.createQrCode(h, qr, b)));
        // The QR trade is closed through the code from the createQrCode reply, yet the query still
        // reports PROGRESS, so polling goes on.
        buyer("close", response.qr_code);
        assertEquals(ResultCode.PROGRESS, call((h, b) -> SiSSPayViewModel.queryTransState(h, qr, b)));

        SiSSPayRequestParam badQr = param(30, "WX", "");
        // Setting out_trade_no to "1" after the param is built makes createQrCode fail the same
        // data check as the changed amount.
        badQr.out_trade_no = "1";
        assertEquals(ResultCode.FAILED, call((h, b) -> SiSSPayViewModel.createQrCode(h, badQr, b)));
        assertEquals("请求数据校验失败", message);
    }
}
