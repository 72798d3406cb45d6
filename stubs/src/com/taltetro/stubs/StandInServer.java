/*
 * STAND-IN, not the real service: the servers that the app talks to do not exist here, so this one
 * HTTP server on this machine stands in for all of them: the update service (/Version/...), the
 * Alipay relay (/PayServer/...), the WeChat relay (/wxpay/...) and the SiSSPay gateway
 * (/gateway/...), plus a customer-side endpoint (/buyer/pay, /buyer/close) through which a run or a
 * test acts as the buyer on their phone. The app reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so no URL in the app changes: the server
 * sees the absolute URLs and dispatches on their path. Trades are kept in memory and every answer
 * is worked out from them and from the request; request_data is decrypted with the private key
 * whose public half is compiled into the app's native library, and checked against the request.
 */
package com.taltetro.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.crypto.Cipher;

public class StandInServer {
    /** Above this many fen a buyer confirms the payment on their phone first. */
    public static final long BUYER_LIMIT_FEN = 1000 * 100;

    private static final String PRIVATE_KEY = ""
            + "MIICxTBGNYCEJtjedbcA3j8ADLKSOUHBWVinskHfOcDEIkCEAMFhfRvHE2fdT1Pz"
            + "dc92M2ta/UW8AVmWAJVdWydloG6X3Chwbq9GVwR/7IYFcdqfN2KzIAQStw62C5Xt"
            + "tfCMs9bzLui76kZ38EZSq0B6iA17wuREf2nHkf2s81fET0pEMA1y1RDz+PsTz0Mf"
            + "2Y1kxvPe/qOAV3BCNgrrHZOpP0IQ8LRqfnhhkfDHPGshIBZJUt6ViMk4jboBO6ca"
            + "E7aQBKG8HFn5P2u6IRHASTQqVCg29KQwZjhddiveCLQplJnv+Hhie3g7w0M6tthi"
            + "y3wQWpiFgJBNKOVZX3DnFWlzghWJVmiIp/nSoscNuCg/ji4yy5xWo3LEnS3EkdC2"
            + "BrsDH6OeGmOLLBZDsyXLTaON0mBQGYBnMO71eRRKSZDq9ONGERxvIroA4j62gyHG"
            + "O078pmrqccRT8lJLFB9R371bL9QPk2P5PmOAkxEvGv6EeS5Oda+9vSJaZW/KE4xj"
            + "Onqa3agDIePscbQqvEE/Wc4TYnlihMQk8sGfVyb7Hm+letcFJ+1flAqy+9RsB1nt"
            + "346Gxtd2WHcGOlsyYL/M2UJC7IZnjyhUjp121SBDUTm7tkg1Xd8OfY82INdDRBZT"
            + "tl5Ko46yjkz7dcDvg378q5Srq0Oem+wOSxiJlVZBsQUcSif14IsdmZQ1M+zPBzN+"
            + "yHzh5WYxxQk2O3lhvIaEdAoFLPZ7xvde0JcEtaWPYKCPlGVzgGomF4zde4Q3RPw1"
            + "x6Zwq04vPKybj0kE5i7Y4y7Fip0pNAP7PSz2HFd/M5NxLvQCbWOvZ2l1osD7XRO4"
            + "HJneXN/ktiVFJeQVKTt16CZS0I7xPuW5LzCzST16/VE5OvBo+xw6Mxvh5ht2edeW"
            + "KhyJ2VYDFReFCiQob5bM/D02hkGDtHL8BCvaEIiOU4mhoeDM26VNZnhh/YFwqf8S"
            + "J7zEVLu2PlAqoC/zLfMtsOOvz7o3H38jguqslqEJupjdVRfMwYH9KEbJ6TPAuqoK"
            + "sqGRPPEbmoJZGDSr1l/kXHXNDe6o/km2iOyZyBElLC1zD7OSXToT7+AFKA/b7eh6"
            + "pierjg8U/MEHeYHJgdLNGCiGBy7vGMW1p4WAEY+Kul0M7nYxGfG/5u7951hlnnLM"
            + "EuMCZWUs4lyF9fH/eyG8+AhGxzeSPHaJneqr0ADkFA7XDo+R2ckNiW72G9ZvST09"
            + "ptSUkBDvc7QFExCGAZNwi6E6n8kuVw8JmGDyhEsKM3V79KjnQkFYwVaIgCVDcCGX"
            + "vMEpN9sea6UEqa9HiweU1An5g9BukCFL2QdTYmnola56au4mONfVhtJE2l0I/NVI"
            + "WQadTh1n+s3i7Qq5R2m7tYx3QDg70vZeMNFRvKjEl6NNh0PVH3MA+M6FTB4iQhpj"
            + "iZ4cnRGgBaWGV9o3m8vrkWFCVC3Ul0ot7IfAliEdEyAYGwgMcBKJBTDHdKl0x+IF"
            + "tcmQUnNL8dPrh2mS2O+u3HOKG/nVzeGQKbL2yxn5EHX6dfAIp8dr15tL43Fy168D"
            + "aydDjBd0i2TQTYhFYJTCLjHKoSB9QW341926ygBwRr81ZhejMi7FLCsF2OkdkEPa"
            + "DRcetF3B2gFmkOWU9cuTpU6=";

    enum State { WAIT, PAID, CLOSED }

    static class Trade {
        String outTradeNo;
        String tradeNo;
        String authCode = "";
        String qrCode = "";
        String payWay = "";
        String time;
        long amountFen;
        long refundedFen;
        State state;
    }

    private final HttpServer server;
    private final Map<String, Trade> trades = new ConcurrentHashMap<>();
    private final AtomicLong serial = new AtomicLong();
    private volatile boolean busy;
    private volatile String version;
    private volatile String minVersion;
    private volatile byte[] packageFile;

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        json("/Version/GetVer", this::checkUpdate);
        server.createContext("/Version/Download/", this::download);
        json("/PayServer/AlipayV2pay", r -> alipay("alipay_trade_pay_response", alipayPay(r, false)));
        json("/PayServer/AlipayV2precreate", r -> alipay("alipay_trade_precreate_response", alipayPay(r, true)));
        json("/PayServer/AlipayV2query", r -> alipay("alipay_trade_query_response", alipayQuery(r)));
        json("/PayServer/AlipayV2refund", r -> alipay("alipay_trade_refund_response", alipayRefund(r)));
        json("/wxpay/micropay", r -> wxPay(r, false));
        json("/wxpay/unifiedorder", r -> wxPay(r, true));
        json("/wxpay/orderquery", this::wxQuery);
        json("/wxpay/refund", this::wxRefund);
        json("/gateway/tradepay", r -> sissPay(r, false));
        json("/gateway/tradeQr", r -> sissPay(r, true));
        json("/gateway/tradequery", this::sissQuery);
        json("/gateway/traderefund", this::sissRefund);
        server.createContext("/buyer/", this::buyer);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * What the update service publishes: the newest version, the oldest one still allowed, and the
     * package it serves. A null version means none is published. The app compares them with its own.
     */
    public void setVersions(String version, String minVersion, byte[] packageFile) {
        this.version = version;
        this.minVersion = minVersion;
        this.packageFile = packageFile;
    }

    // ---------------------------------------------------------------- update service

    /** While busy, each gateway answers as it does when its back end is unavailable. */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    private JsonObject checkUpdate(Request request) {
        JsonObject reply = new JsonObject();
        boolean published = version != null;
        reply.addProperty("code", published ? 1 : 0);
        reply.addProperty("msg", published ? "最新版本" : "无版本信息");
        reply.addProperty("Version", published ? version : "");
        reply.addProperty("MinVersion", published && minVersion != null ? minVersion : "");
        reply.addProperty("URL", published ? request.base + "/Version/Download/PaymentApp.apk" : "");
        reply.addProperty("app_code", request.text("app_code"));
        return reply;
    }

    private void download(HttpExchange exchange) throws IOException {
        byte[] file = packageFile;
        send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
    }

    // ---------------------------------------------------------------- Alipay relay

    private static JsonObject alipay(String wrapper, JsonObject body) {
        JsonObject reply = new JsonObject();
        reply.add(wrapper, body);
        return reply;
    }

    private static JsonObject alipayRefused(String subCode, String subMsg) {
        JsonObject body = new JsonObject();
        body.addProperty("code", "40004");
        body.addProperty("msg", "Business Failed");
        body.addProperty("sub_code", subCode);
        body.addProperty("sub_msg", subMsg);
        return body;
    }

    /** Alipay's request_data: app_id[sp]store_id[sp]total_amount[sp]... */
    private String alipayCheck(Request r, String amountField) {
        String[] parts = r.requestData("\\[sp\\]");
        if (parts.length < 3 || !parts[0].equals(r.text("app_id")) || !parts[1].equals(r.text("store_id"))
                || !parts[2].equals(r.text("total_amount"))) {
            return "请求数据校验失败";
        }
        return fen(r.text(amountField)) <= 0 ? "金额必须大于0" : null;
    }

    private JsonObject alipayPay(Request r, boolean qr) {
        String error = alipayCheck(r, "total_amount");
        if (error != null) {
            return alipayRefused("ACQ.INVALID_PARAMETER", error);
        }
        if (!qr && !"ALI".equals(walletOf(r.text("auth_code")))) {
            return alipayRefused("ACQ.PAYMENT_AUTH_CODE_INVALID", "付款码无效，请顾客刷新付款码后重新收款");
        }
        Trade trade = newTrade("alipay", r, fen(r.text("total_amount")), qr);
        if (trade == null) {
            return alipayRefused("ACQ.TRADE_HAS_SUCCESS", "交易号重复");
        }
        JsonObject body = alipayTrade(trade);
        if (qr) {
            body.addProperty("code", "10000");
            body.addProperty("qr_code", trade.qrCode);
        } else {
            body.addProperty("code", trade.state == State.PAID ? "10000" : "10003");
        }
        body.addProperty("msg", trade.state == State.PAID || qr ? "Success" : "等待用户付款");
        return body;
    }

    private JsonObject alipayQuery(Request r) {
        Trade trade = trades.get("alipay" + r.text("out_trade_no"));
        if (trade == null) {
            return alipayRefused("ACQ.TRADE_NOT_EXIST", "交易不存在");
        }
        JsonObject body = alipayTrade(trade);
        body.addProperty("code", "10000");
        body.addProperty("msg", "Success");
        body.addProperty("trade_status", trade.state == State.PAID ? "TRADE_SUCCESS"
                : trade.state == State.WAIT ? "WAIT_BUYER_PAY" : "TRADE_CLOSED");
        return body;
    }

    private JsonObject alipayRefund(Request r) {
        String error = alipayCheck(r, "refund_amount");
        if (error != null) {
            return alipayRefused("ACQ.INVALID_PARAMETER", error);
        }
        Trade trade = trades.get("alipay" + r.text("out_trade_no"));
        // Alipay treats a repeated refund request with the same out_request_no as one refund; this
        // stub reads no request number and grants each call again.
        String refusal = refund(trade, fen(r.text("refund_amount")));
        if (refusal != null) {
            return alipayRefused("ACQ.TRADE_STATUS_ERROR", refusal);
        }
        JsonObject body = alipayTrade(trade);
        body.addProperty("code", "10000");
        body.addProperty("msg", "Success");
        body.addProperty("refund_fee", yuan(trade.refundedFen));
        return body;
    }

    private static JsonObject alipayTrade(Trade trade) {
        JsonObject body = new JsonObject();
        body.addProperty("trade_no", trade.tradeNo);
        body.addProperty("out_trade_no", trade.outTradeNo);
        body.addProperty("total_amount", new BigDecimal(yuan(trade.amountFen)));
        body.addProperty("gmt_payment", trade.time);
        return body;
    }

    // ---------------------------------------------------------------- WeChat relay

    private static JsonObject wx(String errCode, String errCodeDes) {
        JsonObject reply = new JsonObject();
        reply.addProperty("return_code", "SUCCESS");
        reply.addProperty("result_code", errCode == null ? "SUCCESS" : "FAIL");
        if (errCode != null) {
            reply.addProperty("err_code", errCode);
            reply.addProperty("err_code_des", errCodeDes);
        }
        return reply;
    }

    /** WeChat's request_data: appid, mch_id, sub_mch_id, key, out_trade_no, total_fee, a line each. */
    private static JsonObject wxCheck(Request r) {
        String[] parts = r.requestData("\n");
        if (parts.length < 6 || !parts[2].equals(r.text("sub_mch_id")) || !parts[4].equals(r.text("out_trade_no"))
                || !parts[5].equals(r.text("total_fee"))) {
            JsonObject reply = new JsonObject();
            reply.addProperty("return_code", "FAIL");
            reply.addProperty("return_msg", "请求数据校验失败");
            return reply;
        }
        return fen(r.text("total_fee") + "e-2") <= 0 ? wx("PARAM_ERROR", "金额必须大于0") : null;
    }

    private JsonObject wxPay(Request r, boolean qr) {
        JsonObject refused = wxCheck(r);
        if (refused != null) {
            return refused;
        }
        if (!qr && !"WX".equals(walletOf(r.text("auth_code")))) {
            return wx("AUTH_CODE_INVALID", "付款码无效");
        }
        Trade trade = newTrade("wx", r, fen(r.text("total_fee") + "e-2"), qr);
        if (trade == null) {
            return wx("OUT_TRADE_NO_USED", "商户订单号重复");
        }
        JsonObject reply = trade.state == State.PAID || qr ? wx(null, null) : wx("USERPAYING", "需要用户输入支付密码");
        reply.addProperty("transaction_id", trade.tradeNo);
        if (qr) {
            reply.addProperty("code_url", trade.qrCode);
        } else {
            reply.addProperty("trade_state", wxState(trade));
        }
        return reply;
    }

    private JsonObject wxQuery(Request r) {
        JsonObject refused = wxCheck(r);
        if (refused != null) {
            return refused;
        }
        Trade trade = trades.get("wx" + r.text("out_trade_no"));
        if (trade == null) {
            return wx("ORDERNOTEXIST", "此交易订单号不存在");
        }
        JsonObject reply = wx(null, null);
        reply.addProperty("transaction_id", trade.tradeNo);
        reply.addProperty("trade_state", wxState(trade));
        if (trade.state == State.CLOSED) {
            reply.addProperty("err_code_des", "订单已关闭");
        }
        return reply;
    }

    private static String wxState(Trade trade) {
        return trade.state == State.PAID ? "SUCCESS" : trade.state == State.CLOSED ? "CLOSED"
                : trade.qrCode.isEmpty() ? "USERPAYING" : "NOTPAY";
    }

    private JsonObject wxRefund(Request r) {
        JsonObject refused = wxCheck(r);
        if (refused != null) {
            return refused;
        }
        Trade trade = trades.get("wx" + r.text("out_trade_no"));
        if (trade != null && trade.amountFen != fen(r.text("total_fee") + "e-2")) {
            return wx("PARAM_ERROR", "订单金额不符");
        }
        // WeChat refunds a repeated out_refund_no only once; this stub grants every call that fits
        // within the amount not yet refunded, whatever its out_refund_no.
        String refusal = refund(trade, fen(r.text("refund_fee") + "e-2"));
        if (refusal != null) {
            return wx("TRADE_STATE_ERROR", refusal);
        }
        JsonObject reply = wx(null, null);
        reply.addProperty("transaction_id", trade.tradeNo);
        reply.addProperty("out_refund_no", r.text("out_refund_no"));
        reply.addProperty("refund_id", "R" + trade.tradeNo + serial.incrementAndGet());
        return reply;
    }

    // ---------------------------------------------------------------- SiSSPay gateway

    private static JsonObject siss(String code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return reply;
    }

    /** SiSSPay's request_data: siss_pay_id[sp]auth_code[sp]out_trade_no[sp][sp]total_amount[sp]refund_amount */
    private static String sissCheck(Request r) {
        String[] parts = r.requestData("\\[sp\\]");
        if (parts.length < 5 || !parts[0].equals(r.text("siss_pay_id")) || !parts[2].equals(r.text("out_trade_no"))
                || !parts[4].equals(r.text("total_amount"))) {
            return "请求数据校验失败";
        }
        return fen(r.text("total_amount")) <= 0 ? "金额必须大于0" : null;
    }

    private JsonObject sissPay(Request r, boolean qr) {
        String error = sissCheck(r);
        if (error != null) {
            return siss("FAIL", error);
        }
        String wallet = qr ? r.text("pay_way") : walletOf(r.text("auth_code"));
        if (wallet == null) {
            return siss("FAIL", "付款码无效");
        }
        Trade trade = newTrade("siss", r, fen(r.text("total_amount")), qr);
        if (trade == null) {
            return siss("FAIL", "商户订单号重复");
        }
        trade.payWay = wallet;
        JsonObject reply = sissTrade(trade, qr || trade.state == State.PAID ? "SUCCESS" : "WAIT_BUYER_PAY");
        if (qr) {
            reply.addProperty("qr_code", trade.qrCode);
        }
        return reply;
    }

    private JsonObject sissQuery(Request r) {
        String error = sissCheck(r);
        if (error != null) {
            return siss("FAIL", error);
        }
        Trade trade = trades.get("siss" + r.text("out_trade_no"));
        return trade == null ? siss("FAIL", "订单不存在") : sissTrade(trade, "SUCCESS");
    }

    private JsonObject sissRefund(Request r) {
        String error = sissCheck(r);
        if (error != null) {
            return siss("FAIL", error);
        }
        Trade trade = trades.get("siss" + r.text("out_trade_no"));
        String refusal = refund(trade, fen(r.text("refund_amount")));
        if (refusal != null) {
            return siss("FAIL", refusal);
        }
        JsonObject reply = sissTrade(trade, "SUCCESS");
        reply.addProperty("trade_no", "R" + trade.tradeNo + serial.incrementAndGet());
        return reply;
    }

    private static JsonObject sissTrade(Trade trade, String code) {
        JsonObject reply = siss(code, trade.state == State.PAID ? "交易成功" : "等待用户支付");
        reply.addProperty("trade_no", trade.tradeNo);
        reply.addProperty("trade_time", trade.time);
        reply.addProperty("out_trade_no", trade.outTradeNo);
        reply.addProperty("pay_way", trade.payWay);
        reply.addProperty("total_amount", yuan(trade.amountFen));
        reply.addProperty("trade_status", trade.state == State.PAID ? "TRADE_SUCCESS"
                : trade.state == State.WAIT ? "WAIT_BUYER_PAY" : "TRADE_CLOSED");
        return reply;
    }

    // ---------------------------------------------------------------- trades and the buyer

    /**
     * A payment code is 18 digits: 25 to 30 first for Alipay ("ALI"), 10 to 15 for WeChat ("WX");
     * anything else is no wallet's (null).
     */
    static String walletOf(String authCode) {
        // Alipay payment codes can be 16 to 24 digits long after a 25 to 30 prefix; this stub
        // accepts only 18 digits, so an Alipay code of another length gets no wallet here.
        if (authCode == null || !authCode.matches("\\d{18}")) {
            return null;
        }
        int prefix = Integer.parseInt(authCode.substring(0, 2));
        return prefix >= 25 && prefix <= 30 ? "ALI" : prefix >= 10 && prefix <= 15 ? "WX" : null;
    }

    /**
     * A new trade, or null when the out_trade_no is taken. A QR trade waits until the buyer pays;
     * a scanned code above the buyer's limit waits for the buyer's confirmation.
     */
    private Trade newTrade(String gateway, Request r, long amountFen, boolean qr) {
        Trade trade = new Trade();
        trade.outTradeNo = r.text("out_trade_no");
        trade.amountFen = amountFen;
        trade.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        trade.tradeNo = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%012d", serial.incrementAndGet());
        if (qr) {
            trade.qrCode = gateway.toUpperCase() + "QR" + trade.tradeNo;
        } else {
            trade.authCode = r.text("auth_code");
        }
        trade.state = qr || amountFen > BUYER_LIMIT_FEN ? State.WAIT : State.PAID;
        return trades.putIfAbsent(gateway + trade.outTradeNo, trade) == null ? trade : null;
    }

    /** Grants a refund of a paid trade up to what is not refunded yet; else says why not. */
    private static String refund(Trade trade, long fen) {
        if (trade == null) {
            return "交易不存在";
        }
        synchronized (trade) {
            if (trade.state != State.PAID) {
                return "交易未支付，不能退款";
            }
            if (fen <= 0 || fen > trade.amountFen - trade.refundedFen) {
                return "退款金额超过可退金额";
            }
            trade.refundedFen += fen;
            return null;
        }
    }

    /**
     * /buyer/pay?code=C and /buyer/close?code=C: the buyer pays or closes the waiting trade of
     * payment code or QR code C.
     */
    private void buyer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String code = query != null && query.startsWith("code=") ? query.substring(5) : "";
        boolean pay = exchange.getRequestURI().getPath().endsWith("/pay");
        for (Trade trade : trades.values()) {
            synchronized (trade) {
                if (trade.state == State.WAIT && (code.equals(trade.authCode) || code.equals(trade.qrCode))) {
                    trade.state = pay ? State.PAID : State.CLOSED;
                    send(exchange, 200, (pay ? "paid " : "closed ") + trade.outTradeNo);
                    return;
                }
            }
        }
        send(exchange, 404, "no waiting trade for " + code);
    }

    // ---------------------------------------------------------------- plumbing

    /** A JSON request as the app posted it. */
    static final class Request {
        final JsonObject body;
        final String base;

        Request(JsonObject body, String base) {
            this.body = body;
            this.base = base;
        }

        String text(String name) {
            return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
        }

        /** request_data decrypted and split; empty when it does not decrypt. */
        String[] requestData(String separator) {
            String plain = decrypt(text("request_data"));
            return plain == null ? new String[0] : plain.split(separator, -1);
        }
    }

    /** RSA (PKCS#1 v1.5) text, Base64, decrypted block by block with the private key; null when it does not decrypt. */
    public static String decrypt(String requestData) {
        try {
            byte[] data = Base64.getDecoder().decode(requestData);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            for (int offset = 0; offset < data.length; offset += 256) {
                cipher.init(Cipher.DECRYPT_MODE, key);
                plain.write(cipher.doFinal(data, offset, Math.min(256, data.length - offset)));
            }
            return new String(plain.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private void json(String path, Function<Request, JsonObject> handler) {
        server.createContext(path, exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                JsonObject body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                URI uri = exchange.getRequestURI();
                String base = uri.getScheme() != null ? uri.getScheme() + "://" + uri.getRawAuthority()
                        : "http://" + exchange.getRequestHeaders().getFirst("Host");
                JsonObject reply = busy && !path.startsWith("/Version/") ? busyReply(path) : handler.apply(new Request(body, base));
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                send(exchange, 200, reply.toString());
            } catch (RuntimeException e) {
                send(exchange, 400, "bad request: " + e);
            }
        });
    }

    /** Alipay's gateway answers an error_response, WeChat's return_code FAIL, SiSSPay's SYSTEM_ERROR. */
    private static JsonObject busyReply(String path) {
        if (path.startsWith("/PayServer/")) {
            JsonObject body = siss("20000", "Service Currently Unavailable");
            body.addProperty("sub_code", "isp.unknow-error");
            body.addProperty("sub_msg", "系统繁忙");
            return alipay("error_response", body);
        }
        if (path.startsWith("/wxpay/")) {
            JsonObject reply = new JsonObject();
            reply.addProperty("return_code", "FAIL");
            reply.addProperty("return_msg", "系统繁忙");
            return reply;
        }
        return siss("SYSTEM_ERROR", "系统繁忙");
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Yuan text ("12.5", or fen as "1250e-2") to fen; 0 when it is no number. */
    static long fen(String yuan) {
        try {
            return new BigDecimal(yuan).movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String yuan(long fen) {
        return BigDecimal.valueOf(fen, 2).stripTrailingZeros().toPlainString();
    }

    /**
     * Runs the stand-in until the process ends: port from the first argument or http.proxyPort;
     * the newest and minimum versions and the package file may follow.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("http.proxyPort", 18777);
        StandInServer server = new StandInServer(port);
        if (args.length > 3) {
            server.setVersions(args[1], args[2], java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(args[3])));
        }
        server.start();
        System.out.println("stand-in server on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
