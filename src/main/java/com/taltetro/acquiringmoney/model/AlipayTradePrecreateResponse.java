/*
 * Holds the fields of a precreate reply: code and message pairs, trade and order numbers, buyer
 * data, amounts as double, and the qr_code text.
 */
package com.taltetro.acquiringmoney.model;

public class AlipayTradePrecreateResponse {
    public String code;                      // 响应码
    public String msg;                       // 响应描述
    public String sub_code;                  // 错误码
    public String sub_msg;                   // 错误码描述
    public String trade_no;                  // 支付宝交易号
    public String out_trade_no;              // 商户订单号
    public String buyer_logon_id;            // 买家支付宝帐号
    public double total_amount;              // 该笔订单的总金额
    public double buyer_pay_amount;          // 买家实付金额，单位为元，两位小数。该金额代表该笔交易买家实付金额，不包含集分宝等使用金额
    public double point_amount;              // 积分宝付款金额，单位为元，两位小数。
    public double invoice_amount;            // 可以开票的订单金额，单位为元，两位小数。
    public double receipt_amount;            // 实收金额，单位为元，两位小数。该金额为本笔交易，商户账户能够实际收到的金额。
    public String open_id;                   // 买家在支付宝的用户id
    /**
     * qr_code takes the place of the pay reply's gmt_payment. The other field names match that
     * class.
     */
    public String qr_code;                   // 当前预下单请求生成的二维码码串，可以用二维码生成工具根据该码串值生成扫码支付的二维码图片
}
