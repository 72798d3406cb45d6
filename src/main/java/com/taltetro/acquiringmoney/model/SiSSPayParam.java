/*
 * Groups three string settings that name the payment API endpoint, the shop and the branch.
 */
package com.taltetro.acquiringmoney.model;

public class SiSSPayParam {
    public String sisspay_sisspayapi;      //  API地址、端口
    public String sisspay_shopno;          //  商户号
    public String sisspay_branchno;        //  门店号
}
