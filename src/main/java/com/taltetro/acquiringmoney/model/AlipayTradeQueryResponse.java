/*
 * Holds the fields of a trade query reply: code and message pairs, trade and order numbers, buyer
 * data, trade_status, amounts as double, store and terminal identifiers, and the payment time as
 * text.
 */
package com.taltetro.acquiringmoney.model;

public class AlipayTradeQueryResponse {
    public String code;                      // 响应码
    public String msg;                       // 响应描述
    public String sub_code;                  // 错误码
    public String sub_msg;                   // 错误码描述
    public String trade_no;                  // 支付宝交易号
    public String out_trade_no;              // 商户订单号
    public String buyer_logon_id;            // 买家支付宝帐号
    /**
     * Kept as text rather than an enum, so any status value the service returns is accepted.
     */
    public String trade_status;              // 交易状态
    public double total_amount;              // 交易总额
    public double buyer_pay_amount;          // 买家实付金额，单位为元，两位小数。该金额代表该笔交易买家实际支付的金额，不包含商户折扣等金额
    public double point_amount;              // 积分宝付款金额，单位为元，两位小数。
    public double invoice_amount;            // 可以开票的订单金额，单位为元，两位小数。
    public double receipt_amount;            // 实收金额，单位为元，两位小数。该金额为本笔交易，商户账户能够实际收到的金额
    public String open_id;                   // 买家在支付宝的用户id
    public String alipay_store_id;           // 支付宝店铺编号
    public String store_id;                  // 商户门店编号
    public String terminal_id;               // 商户机具终端编号
    public String send_pay_date;             // 交易支付时间
}
