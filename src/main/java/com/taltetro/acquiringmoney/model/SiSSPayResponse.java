/*
 * Holds a response body whose fields are all Strings, including the amount and status, so callers
 * must parse any numbers themselves.
 */
package com.taltetro.acquiringmoney.model;

public class SiSSPayResponse {
    // respbody json
    public String trade_no;
    public String trade_time;
    public String out_trade_no;
    public String pay_way;
    public String trade_status;
    public String total_amount;
    public String qr_code;
    public String msg;
    public String code;

}
