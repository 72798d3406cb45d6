/*
 * Constants shared across the app: host:port addresses for two payment servers, the update-check
 * URL, a fixed key-version string, and string names. LoginActivity uses one of those names
 * (loginUser) as a system-parameter key.
 */
package com.taltetro.acquiringmoney;

public class AppDefine {
    public static final String alipayServerAddress = "pay.acquirer.example:18911";

    public static final String loginUser = "loginUser";
    public static final String aliPayAppID = "aliPayAppID";
    public static final String aliPayStoreID = "aliPayStoreID";
    public static final String paymentAmount = "paymentAmount";
    public static final String paymentWay = "paymentWay";

    public static final String wxpayServerAddress = "pay.acquirer.example:18916";
    public static final String wxPaySubMchId = "wxPaySubMchId";

    public static final String sissPayBranchNo = "sissPayBranchNo";
    public static final String sissPayShopNo = "sissPayShopNo";
    public static final String useSissPay = "useSissPay";
    public static final String branchName = "branchName";
    public static final String sissPayKeyVersion = "20170109";

    /**
     * LoginActivity POSTs its update check to this URL; the body carries an app_code field.
     */
    public static final String checkUpdate = "http://update.acquirer.example:18110/Version/GetVer";
}
