package com.taltetro.acquiringmoney.model;

/**
 * 微信支付成功与失败的返回类
 */

public class WxPayReturnInfo {
    /**
     * Codes compare as strings such as SUCCESS or FAIL; refund_count stays 0 when absent.
     */
    public String return_code; // 状态码//SUCCESS/FAIL
    public String return_msg; // 返回信息，如非空，为错误原因, 签名失败, 参数格式校验错误
    public String result_code; // 业务结果(SUCCESS/FAIL)
    public String err_code; // 失败代码
    public String err_code_des; // 失败信息
    public String code_url; // 二维码链接
    public String transaction_id; // 微信支付订单号，交易单号
    public int refund_count; // 退款笔数
    public String out_refund_no; //商户退款单号
    public String refund_id; //微信退款单号
    public String trade_state; // SUCCESS—支付成功，REFUNDRefund—转入退款，NOTPAYNot—未支付，CLOSEDClosed—已关闭，REVOKEDPayError—支付失败（只刷卡支付），TypeType—用户支付中
    public String org_xml_wx; // 微信返回的xml
    public String recall; // 撤销标志
}
