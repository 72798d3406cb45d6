/*
 * Holds the fields of a WeChat Pay order or refund request and converts them into a JSONObject
 * with Gson. Only appid, mch_id, key and version start non-null. Gson skips null fields, so every
 * other String field appears in the JSON only once it is set, while total_fee and refund_fee
 * always appear and are 0 when unset.
 */
package com.taltetro.acquiringmoney.model;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class WxPayInfo {
    public String appid = ""; // ＊微信分配的公众账号ID（企业号corpid即为此appId）
    public String mch_id = ""; // ＊微信支付分配的商户号
    public String sub_appid; // 子商户公众账号ID
    public String sub_mch_id; // 子商户号，企业或机构的唯一标识
    public String sign; // ＊签名，详见签名生成算法
    public String fee_type; // ＊货币类型；符合ISO 4217标准的三位字母代码，默认人民币：CNY
    public String wxpay_serverip; // 微信提供的统一下单url地址
    public String device_info; // 设备号
    public String key = ""; // ＊API密钥
    public String notify_url; // 通知地址
    public String spbill_create_ip; // ＊APP和网页支付提交用户端ip
    /**
     * An integer amount in fen, so 12.34 yuan is stored as 1234. refund_fee uses the same unit.
     */
    public int total_fee; // ＊订单总金额，单位为分
    public String body; // ＊商品或支付单简要描述，格式要求：门店品牌名-城市分店名-实际商品名称，不得超过128字符；
    public String detail; // 单品优惠功能字段
    public String attach; // 附加数据。
    public String auth_code; // ＊扫码支付授权码，设备读取用户微信中的条码或者二维码信息。其中28是微信APPID前两位。
    public String out_trade_no; // ＊商户订单号，32个字符内、可包含字母
    public String nonce_str; // ＊随机字符串，长度要求在32位以内。需要用下面的算法函数进行自动生成。
    public String time_start; // 订单生成时间：14位数字字符：例如20160927001122，北京时间yyyyMMddHHmmss
    public String time_expire; // 订单失效时间：14位数字字符：例如20170110130022，北京时间yyyyMMddHHmmss 注意：最短失效时间间隔必须大于5分钟
    public String goods_tag; // 商品标记，使用代金券或立减优惠功能时需要的参数，说明详见代金券或立减优惠
    public String cus_name; // 固定字段，不可修改
    public String app_name; // 固定字段，不可修改
    public String sell_way; // 固定字段，不可修改
    public String softdog_id; // 加密狗ID
    public String flow_no; // App流水号，与下单流水号应相同
    public String version = "20170109"; // 	适用APP版本
    public String out_refund_no; // ＊商户系统内部的退款单号，商户系统内部唯一，同一退款单号多次请求只退一笔。
    public int refund_fee; // ＊退款金额，单位为分。
    public String request_data; // 不填
    public String branch_no;

    // 获取自己的Json
    public JSONObject toJson(){
        JSONObject jo;
        Gson g = new Gson();
        // Writes all non-null instance fields as they are. Unlike the other request classes, no
        // field is blanked or replaced afterwards.
        String s = g.toJson(this);
        try {
            jo = new JSONObject(s);
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure yields an empty object, never null.
            jo = new JSONObject();
        }
        return jo;
    };
}
