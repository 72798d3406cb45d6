/*
 * Holds the parameters of an Alipay trade request (order, amounts, keys, store, terminal and
 * operator identifiers) and turns them into a JSONObject through Gson. Every String field starts
 * as "", so each one appears in the JSON unless it has been set to null.
 */
package com.taltetro.acquiringmoney.model;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayInfoV2 {

    public String out_trade_no = "";           // *订单号
    public String auth_code = "";              // *付款码
    public String total_amount = "";           // *支付金额
    public String subject = "";                // *订单标题
    public String app_id = "";                 // app_id
    public String store_id = "";               // store_id
    public String seller_id = "";              // seller_id
    public String terminal_id = "";            // terminal_id
    public String discountable_amount = "";         // 支持优惠支付金额，单位为元
    public String undiscountable_amount = "";       // 不支持优惠支付金额，单位为元
    public String trade_no = "";               // trade_no
    public String privite_key_str = "";        // 应用私钥
    public String privite_key_str_p2 = "";        // 应用私钥 pkcs8
    public String alipay_publick_key_str = ""; // 支付宝公钥
    public String alipay_publick_key_str_p2 = ""; // 支付宝公钥 pkcs8
    public String version = "20170109"; // 扩展字段
    public String request_data = "";           //可不填
    public String server_ip = "";
    public String app_name = "";
    public String softdog_id = "";
    public String sell_way = "";
    public String flow_no = "";
    public String branch_no = "";
    public String refund_amount = "";
    public String out_request_no = "";
    public String alipay_store_id = "";
    public String operator_id = "";

    /**
     * Final but still an instance field, so Gson writes is_isv_auth = 1 into every toJson result.
     */
    public final int is_isv_auth = 1;

    // 获取自己的Json
    public JSONObject toJson(){
        JSONObject jo;
        Gson g = new Gson();
        String s = g.toJson(this);
        try {
            jo = new JSONObject(s);
            // The two key fields are emptied only in the returned JSON; the object's own fields
            // keep their values.
            jo.put("privite_key_str", "");
            jo.put("alipay_publick_key_str", "");
        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse error the caller gets an empty object, never null.
            jo = new JSONObject();
        }
        return jo;
    }
}
