/*
 * Builds signed request objects for barcode payments and refunds, posts them to a payment gateway,
 * and turns each reply into a small result enum that is handed to a callback. makePayRequestParam
 * and makeRefundRequestParam fill a SiSSPayRequestParam from the app's package info, stored system
 * parameters and the device model, then RSA-encrypt a "[sp]"-joined summary into request_data.
 * createTrans, queryTransState, createQrCode and refund each send param.toJson() through the
 * shared URLSession, parse the reply with Gson, and post one CompleteBlock.onComplete call per
 * reply to the given Handler. queryTransState tells a refund query from a payment query by the
 * empty auth_code that the refund builder sets.
 */
package com.taltetro.acquiringmoney;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.acquiringmoney.model.SiSSPayRequestParam;
import com.taltetro.acquiringmoney.model.SiSSPayResponse;
import com.taltetro.utils.DateTimeUtil;
import com.taltetro.utils.LibUtil;
import com.taltetro.utils.NumberUtil;
import com.taltetro.utils.urlsession.URLSession;
import com.taltetro.utils.urlsession.URLSessionResultCode;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All members are static, so instances hold no state, and each request method has its gateway
 * endpoint fixed in code.
 */
public class SiSSPayViewModel {

    /**
     * Values of the reply's code field, always compared with equalsIgnoreCase, so a reply in lower
     * case matches too.
     */
    public class ResponseCode {
        public static final String FAIL = "FAIL";
        public static final String SUCCESS = "SUCCESS";
        public static final String WAIT_BUYER_PAY = "WAIT_BUYER_PAY";
    }

    /**
     * Values of the reply's trade_status field; queryTransState reads TRADE_SUCCESS and, for
     * payment queries, WAIT_BUYER_PAY.
     */
    public class TradeStatus {
        /**
         * 交易支付成功
         */
        public static final String TRADE_SUCCESS = "TRADE_SUCCESS";
        /**
         * 交易失败
         */
        public static final String TRADE_FAIL = "TRADE_FAIL";
        /**
         * 交易关闭
         */
        public static final String TRADE_CLOSED = "TRADE_CLOSED";
        /**
         * 未支付
         */
        public static final String NOTPAY = "NOTPAY";
        /**
         * 等待付款
         */
        public static final String WAIT_BUYER_PAY = "WAIT_BUYER_PAY";
    }

    /**
     * EXCEPTION covers a failed request or an unparsable reply, where the trade state is unknown;
     * PROGRESS tells the caller the trade is not settled yet and may be queried again.
     */
    public enum ResultCode {
        /**
         * 支付成功
         */
        SUCCESS,
        /**
         * 交易在进行中
         */
        PROGRESS,
        /**
         * 支付失败
         */
        FAILED,
        /**
         * 处理异常
         */
        EXCEPTION
    }

    /**
     * resultData is null whenever the reply could not be obtained or parsed; message is null for
     * PROGRESS and for createTrans and queryTransState successes, while createQrCode and refund
     * pass response.msg even on SUCCESS.
     */
    public interface CompleteBlock {
        /**
         * 完成支付流程回调接口
         * @param resultCode    支付流程结果码
         * @param resultData    返回的结果数据对象
         * @param message       描述或提示信息
         */
        void onComplete(ResultCode resultCode, SiSSPayResponse resultData, String message);
    }


    /**
     * 生成请求对象
     * @param activity              当前Activity
     * @param flowNo                当前业务流水号
     * @param payAmount             实际支付金额
     * @param sissPayWay            支付方式
     * @param jsonStringOfItemDetails   商品信息
     * @param token                 授权码或商家码
     * @return                      基本请求参数对象
     */
    public static SiSSPayRequestParam makePayRequestParam(Activity activity, String flowNo, double payAmount, String sissPayWay, String jsonStringOfItemDetails, String token) {

        //获取当前app版本号
        PackageManager manager = activity.getPackageManager();
        String version = "";
        // If the package manager cannot find this app's own package, the version falls back to
        // "unknown" and is used for both app_ver and payc_ver.
        try {
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "unknown";
        }

        //订单号补足为20位，不足部分用随机数字填充
        String out_trade_no = flowNo;
        // Pads the flow number with random digits to 20 characters, e.g. "A123" (4 chars) gets 16
        // digits appended; a number of 20 or more characters gives zero or a negative count, so
        // nothing is added and nothing is cut.
        int repairLength = 20 - out_trade_no.length();
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<repairLength;i++) {
            // Each digit comes from nextInt(10), so the padding is only 0-9; two calls with the
            // same flowNo almost surely produce different trade numbers.
            sb.append(String.valueOf(new Random().nextInt(10)));
        }
        out_trade_no += sb.toString();

        // An empty default lets order_title below fall back to the title without a branch suffix.
        String branchName = DatabaseManager.getSystemParam("branchName", "");

        SiSSPayRequestParam requestParam = new SiSSPayRequestParam();
        requestParam.version           = "20170109";
        requestParam.auth_code         = token;
        requestParam.softdog_id        = "00000000";
        requestParam.branch_no         = DatabaseManager.getSystemParam("sissPayBranchNo", "0000");
        requestParam.app_name          = "示例PAY-Android";
        requestParam.app_ver           = version;
        requestParam.payc_ver          = version;
        requestParam.siss_pay_id       = new LibUtil(activity).Decrypt(DatabaseManager.getSystemParam("sissPayShopNo"));
        // With branchName "B1" the title becomes "条码支付-B1"; with no stored branch it stays "条码支付".
        requestParam.order_title       = TextUtils.isEmpty(branchName) ? "条码支付" : "条码支付-" + branchName;
        // For a payment, total and discountable amounts are both the full payAmount, and the
        // undiscountable and refund amounts are fixed at "0".
        requestParam.total_amount              = NumberUtil.stringFromDouble(payAmount);
        requestParam.discountable_amount       = NumberUtil.stringFromDouble(payAmount);
        requestParam.undiscountable_amount     = "0";
        requestParam.refund_amount             = "0";
        // Stamped at build time; a later refund must pass this same string back as OrgTradeTime to
        // makeRefundRequestParam.
        requestParam.OrgTradeTime      = DateTimeUtil.stringFromCurrentDate("yyyy-MM-dd HH:mm:ss");
        requestParam.out_trade_no      = out_trade_no;
        requestParam.pay_way           = sissPayWay;
        requestParam.branch_name       = branchName;
        // Limits the model name to its first 32 characters, e.g. a 40-character model string is
        // cut to 32; shorter names pass unchanged.
        requestParam.siss_posid        = Build.MODEL.length() > 32 ? Build.MODEL.substring(0, 32) : Build.MODEL;
        requestParam.siss_oper_id      = DatabaseManager.getSystemParam("loginUser", "1001");
        // The operator name is simply the operator id, which defaults to "1001" when no login user
        // is stored.
        requestParam.siss_oper_name    = requestParam.siss_oper_id;

        //构建请求数据
        final String sp = "[sp]";
        StringBuilder builder = new StringBuilder();
        // The fields are joined in a fixed order with an empty fifth field, e.g.
        // "P[sp]T[sp]N[sp][sp]10.00[sp]0" for pay id P, token T, trade number N and an amount that
        // formats as 10.00.
        builder.append(requestParam.siss_pay_id)
                .append(sp).append(requestParam.auth_code)
                .append(sp).append(requestParam.out_trade_no)
                .append(sp).append(sp)
                .append(requestParam.total_amount)
                .append(sp).append(requestParam.refund_amount)
        ;

        LibUtil util = new LibUtil(activity);
        // Only this encrypted string carries the summary; the plain fields are still sent
        // alongside it in toJson().
        requestParam.request_data = util.RsaEncrypt(builder.toString());
        // Item details are attached only when the string is non-empty and parses as a JSON array;
        // a parse failure is logged and goods_detail is left unassigned, so the request still goes
        // out.
        if (!TextUtils.isEmpty(jsonStringOfItemDetails)) {
            try {
                requestParam.goods_detail = new JSONArray(jsonStringOfItemDetails);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return requestParam;
    }

    /**
     * Builds a refund request against an earlier trade, taking outTradeNo and OrgTradeTime from
     * the original payment; flowNo becomes the padded out_request_no rather than the trade number.
     */
    public static SiSSPayRequestParam makeRefundRequestParam(Activity activity, String flowNo, double refundAmount, double originTotalAmount, String sissPayWay, String outTradeNo, String OrgTradeTime) {

        //获取当前app版本号
        PackageManager manager = activity.getPackageManager();
        String version = "";
        try {
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "unknown";
        }

        //退款请求号补足为20位，不足部分用随机数字填充
        String out_request_no = flowNo;
        // Same 20-character random-digit padding as for payments, applied to the refund request
        // number.
        int repairLength = 20 - out_request_no.length();
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<repairLength;i++) {
            sb.append(String.valueOf(new Random().nextInt(10)));
        }
        out_request_no += sb.toString();

        String branchName = DatabaseManager.getSystemParam("branchName", "");

        SiSSPayRequestParam requestParam = new SiSSPayRequestParam();
        requestParam.version           = "20170109";
        // The empty auth code marks this as a refund; queryTransState uses it to keep polling
        // instead of judging trade_status as a payment.
        requestParam.auth_code         = "";
        requestParam.softdog_id        = "00000000";
        requestParam.branch_no         = DatabaseManager.getSystemParam("sissPayBranchNo", "0000");
        requestParam.app_name          = "示例PAY-Android";
        requestParam.app_ver           = version;
        requestParam.siss_pay_id       = new LibUtil(activity).Decrypt(DatabaseManager.getSystemParam("sissPayShopNo"));
        requestParam.order_title       = TextUtils.isEmpty(branchName) ? "条码支付" : "条码支付-" + branchName;
        // total_amount and refund_amount both hold the refund, while discountable_amount carries
        // the original trade total, e.g. refunding 3 of 10 sends total 3, discountable 10, refund
        // 3.
        requestParam.total_amount              = NumberUtil.stringFromDouble(refundAmount);
        requestParam.discountable_amount       = NumberUtil.stringFromDouble(originTotalAmount);
        requestParam.undiscountable_amount     = "0";
        requestParam.refund_amount             = NumberUtil.stringFromDouble(refundAmount);
        requestParam.OrgTradeTime              = OrgTradeTime;
        requestParam.out_trade_no              = outTradeNo;
        requestParam.pay_way                   = sissPayWay;
        requestParam.branch_name               = branchName;
        requestParam.siss_posid                = Build.MODEL.length() > 32 ? Build.MODEL.substring(0, 32) : Build.MODEL;
        requestParam.siss_oper_id              = DatabaseManager.getSystemParam("loginUser", "1001");
        requestParam.siss_oper_name            = requestParam.siss_oper_id;
        // out_trade_no keeps pointing at the original payment, so this padded flow number is what
        // tells separate refunds on one trade apart.
        requestParam.out_request_no            = out_request_no;

        //构建请求数据
        final String sp = "[sp]";
        StringBuilder builder = new StringBuilder();
        // Same field layout as the payment summary, but the auth segment is empty, e.g.
        // "P[sp][sp]N[sp][sp]3.00[sp]3.00".
        builder.append(requestParam.siss_pay_id)
                .append(sp).append(requestParam.auth_code)
                .append(sp).append(requestParam.out_trade_no)
                .append(sp).append(sp)
                .append(requestParam.total_amount)
                .append(sp).append(requestParam.refund_amount)
        ;

        LibUtil util = new LibUtil(activity);
        requestParam.request_data = util.RsaEncrypt(builder.toString());

        return requestParam;
    }


    /**
     * 创建收款交易
     * @param uiHandler                总事件线程的Handler
     * @param param                    请求参数对象
     * @param completeBlock             处理完成回调
     */
    public static void createTrans(Handler uiHandler, SiSSPayRequestParam param, CompleteBlock completeBlock) {
        String url = "http://payapi.example:18111/gateway/tradepay";
        // The reply lambda only decides the outcome; every result is posted through uiHandler, so
        // onComplete runs on that Handler's thread.
        URLSession.shareInstance().startPostTask(url, param.toJson(), uiHandler, (resultCode, responseData, errMessage) -> {
            if (resultCode != URLSessionResultCode.SUCCESS) {
                uiHandler.post(() -> completeBlock.onComplete(ResultCode.EXCEPTION, null, errMessage));
            } else {
                try {
                    // A reply missing the code field leaves it null, and equalsIgnoreCase on it
                    // throws; the catch below reports that as EXCEPTION.
                    SiSSPayResponse response = new Gson().fromJson(responseData.toString(), SiSSPayResponse.class);
                    if (response.code.equalsIgnoreCase(ResponseCode.FAIL)) {        //返回错误
                        uiHandler.post(() -> completeBlock.onComplete(ResultCode.FAILED, response, response.msg));
                    } else if (response.code.equalsIgnoreCase(ResponseCode.WAIT_BUYER_PAY)) {     //等待付款
                        uiHandler.post(() -> completeBlock.onComplete(ResultCode.PROGRESS, response, null));
                    } else if (response.code.equalsIgnoreCase(ResponseCode.SUCCESS)) {            //交易成功
                        uiHandler.post(() -> completeBlock.onComplete(ResultCode.SUCCESS, response, null));
                    } else {            //其他错误，交易未成功
                        uiHandler.post(() -> completeBlock.onComplete(ResultCode.FAILED, response, response.msg));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    uiHandler.post(() -> completeBlock.onComplete(ResultCode.EXCEPTION, null, e.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * 查询收款交易状态（付款或退款）
     * @param uiHandler                总事件线程的Handler
     * @param param                     创建交易（付款或退款）时生成的请求参数对象
     * @param completeBlock             处理完成回调
     */
    public static void queryTransState(Handler uiHandler, SiSSPayRequestParam param, CompleteBlock completeBlock) {
        String url = "http://payapi.example:18111/gateway/tradequery";
        // The caller passes the same param used to create the payment or refund, so the query
        // carries the same trade numbers and auth_code.
        URLSession.shareInstance().startPostTask(url, param.toJson(), uiHandler, (resultCode, responseData, errMessage) -> {
            if (resultCode != URLSessionResultCode.SUCCESS) {
                uiHandler.post(() -> completeBlock.onComplete(ResultCode.EXCEPTION, null, errMessage));
            } else {
                try {
                    SiSSPayResponse response = new Gson().fromJson(responseData.toString(), SiSSPayResponse.class);
                    if (response.code.equalsIgnoreCase(ResponseCode.FAIL)) {
                        //订单不存在时视为交易仍在进行中，其他错误为真正的错误信息
                        if (response.msg.contains("Order not exists") || response.msg.contains("订单不存在")) {
                            uiHandler.post(() -> completeBlock.onComplete(ResultCode.PROGRESS, response, null));
                        } else {    //返回错误
                            uiHandler.post(() -> completeBlock.onComplete(ResultCode.FAILED, response, response.msg));
                        }
                    } else if (response.code.equalsIgnoreCase(ResponseCode.WAIT_BUYER_PAY)) {     //等待付款
                        uiHandler.post(() -> completeBlock.onComplete(ResultCode.PROGRESS, response, null));
                    } else if (response.trade_status.equalsIgnoreCase(TradeStatus.TRADE_SUCCESS)) {      //交易成功
                        uiHandler.post(() -> completeBlock.onComplete(ResultCode.SUCCESS, response, null));
                    } else if (!TextUtils.isEmpty(param.auth_code)){        //收款交易执行，未明确收到相关明确状态信息
                        //收到了后续应该继续查询的状态信息
                        if (response.trade_status.equalsIgnoreCase(TradeStatus.WAIT_BUYER_PAY)) {   //交易在进行中
                            uiHandler.post(() -> completeBlock.onComplete(ResultCode.PROGRESS, response, null));
                        } else {
                            //收到了其他不应该继续查询的状态信息
                            uiHandler.post(() -> completeBlock.onComplete(ResultCode.FAILED, response, response.msg));
                        }
                    } else {        //退款交易执行，只管继续查询即可
                        // Refund queries are never judged FAILED at this point; any status other
                        // than success keeps returning PROGRESS.
                        uiHandler.post(() -> completeBlock.onComplete(ResultCode.PROGRESS, response, null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    uiHandler.post(() -> completeBlock.onComplete(ResultCode.EXCEPTION, null, e.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * 创建二维码支付请求
     * @param uiHandler                总事件线程的Handler
     * @param param                    请求参数对象
     * @param completeBlock             处理完成回调
     */
    public static void createQrCode(Handler uiHandler, SiSSPayRequestParam param, CompleteBlock completeBlock) {
        String url = "http://payapi.example:18111/gateway/tradeQr";
        URLSession.shareInstance().startPostTask(url, param.toJson(), uiHandler, (resultCode, responseData, errMessage) -> {
            if (resultCode != URLSessionResultCode.SUCCESS) {
                // Unlike the other requests, a transport failure here is reported as FAILED with
                // no response, not EXCEPTION.
                uiHandler.post(() -> completeBlock.onComplete(ResultCode.FAILED, null, errMessage));
            } else {
                try {
                    SiSSPayResponse response = new Gson().fromJson(responseData.toString(), SiSSPayResponse.class);
                    if (response.code.equalsIgnoreCase(ResponseCode.SUCCESS)) {
                        uiHandler.post(() -> completeBlock.onComplete(ResultCode.SUCCESS, response, response.msg));
                    } else {
                        //创建失败
                        uiHandler.post(() -> completeBlock.onComplete(ResultCode.FAILED, response, response.msg));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    uiHandler.post(() -> completeBlock.onComplete(ResultCode.EXCEPTION, null, e.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * 退款
     * @param uiHandler                总事件线程的Handler
     * @param param                    请求参数对象
     * @param completeBlock             处理完成回调
     */
    public static void refund(Handler uiHandler, SiSSPayRequestParam param, CompleteBlock completeBlock) {
        String url = "http://payapi.example:18111/gateway/traderefund";
        URLSession.shareInstance().startPostTask(url, param.toJson(), uiHandler, (resultCode, responseData, errMessage) -> {
            if (resultCode != URLSessionResultCode.SUCCESS) {        //没有收到应答，退款结果未知
                uiHandler.post(() -> completeBlock.onComplete(ResultCode.EXCEPTION, null, errMessage));
            } else {
                try {
                    SiSSPayResponse response = new Gson().fromJson(responseData.toString(), SiSSPayResponse.class);
                    // Only a SUCCESS code counts; any other code, WAIT_BUYER_PAY included, is
                    // reported as FAILED with the gateway's message.
                    if (response.code.equalsIgnoreCase(ResponseCode.SUCCESS)) {
                        uiHandler.post(() -> completeBlock.onComplete(ResultCode.SUCCESS, response, response.msg));
                    } else {
                        //退款失败
                        uiHandler.post(() -> completeBlock.onComplete(ResultCode.FAILED, response, response.msg));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    uiHandler.post(() -> completeBlock.onComplete(ResultCode.EXCEPTION, null, e.getLocalizedMessage()));
                }
            }
        });
    }
}
