/*
 * Adds a payment receipt layout on top of PrintBase and sends every line left-aligned through
 * PrintLeftString. The transport methods stay abstract for the concrete printer classes.
 */
package com.taltetro.printer;

import android.content.Context;

import com.taltetro.acquiringmoney.database.DatabaseManager;
import com.taltetro.utils.DateTimeUtil;
import com.taltetro.utils.NumberUtil;

public abstract class PrintFun extends PrintBase {
    /**
     * 打印凭证信息
     * @param context 上下文
     * @param payTypeName 付款类型
     * @param payAmount 付款金额
     * @param outNo 交易流水号
     */
    public void printBill(Context context, String payTypeName, double payAmount, String outNo){
        PrintLeftString(payTypeName + "：" + NumberUtil.stringFromDouble(payAmount));
        // The operator comes from the "loginUser" system parameter, and "1001" is passed as the
        // fallback value.
        PrintLeftString("操作员：" + DatabaseManager.getSystemParam("loginUser", "1001"));
        PrintLeftString("时间：" + DateTimeUtil.stringFromCurrentDate("yyyy-MM-dd HH:mm"));
        PrintLeftString("凭证号：");
        PrintLeftString(outNo);

        // SendLineText appends one more newline, so this call sends four line feeds in all after
        // the voucher number.
        PrintLeftString("\n\n\n");
    }
}
