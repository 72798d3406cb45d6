/*
 * Collects a payment, refund or reversal request as strings plus a goods list, and converts them
 * into a JSONObject. No field has an initializer, so any field left unset is null and is missing
 * from the JSON.
 */
package com.taltetro.acquiringmoney.model;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiSSPayRequestParam {
    public String app_ver;                  // 用法：app_ver=Android.版本号,示例：app_ver=Android.21
    public String payc_ver;                 // 用法：payc_ver=版本号,示例：payc_ver=1.0
    /**
     * Unlike the other fields, this is an org.json array, so toJson handles it separately after
     * Gson has run.
     */
    public JSONArray goods_detail;          // * 订单包含的商品列表信息. Json格式. 其它说明详见：“商品明细列表”
    public String pay_way;                  // * 0=支付宝, 1=微信
    public String siss_oper_id;             // * 操作员
    public String branch_no;                // * 商户门店编号
    public String softdog_id;               // * 获取softdog_id用于请求微信服务
    public String out_request_no;           // * 用法：out_request_no=Android退款请求流水号,示例：out_request_no=12345
    public String out_trade_no;             // * 微信退款时的订单号
    public String refund_amount;            // * 需要退款的金额，该金额不能大于订单金额,单位为元，支持两位小数
    public String siss_oper_name;
    public String siss_posid;               // * 终端号，用来唯一确定哪个收银机
    public String siss_pay_id;              // *
    public String auth_code;                // * 用户的付款码，8开头的18位数字
    public String total_amount;             // * 订单总金额，单位为元，精确到小数点后两位，取值范围[0.01,100000000]
    public String discountable_amount;      // * 支持优惠支付金额，单位为元
    public String undiscountable_amount;    // * 不支持优惠支付金额，单位为元
    public String app_name;                 // * 标识具体请求程序名称
    public String request_data;             // 说明
    public String branch_name;              // 实际门店名称
    public String order_title;              // 用于描述该请求的场景
    public String version;                  // 扩展字段
    public String OrgTradeTime;             // 撤销和撤销后再次扫码用

    // 获取自己的Json
    public JSONObject toJson(){
        JSONObject jo;
        Gson g = new Gson();
        // Gson skips null fields by default, so only the fields that were assigned appear in s.
        String s = g.toJson(this);
        try {
            jo = new JSONObject(s);
            // This replaces whatever Gson produced for goods_detail with the JSONArray itself, so
            // the key holds a real JSON array. If goods_detail is null, put removes the key
            // instead.
            jo.put("goods_detail", this.goods_detail);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse error the caller gets an empty object, never null.
            jo = new JSONObject();
        }
        return jo;
    };
}
