/*
 * Records one transaction: bill and flow numbers, operator, date text, amount as a double, and the
 * payment way and status as ints.
 */
package com.taltetro.acquiringmoney.model;

public class TransactionBill {
    /**
     * Every field has a default of "" or zero, so a new bill never holds null values.
     */
    public String billNo = "";              // 单据号。
    public String transactionNo = "";       // 流水号
    public String operatorCode = "";        // 操作用户
    public String operateDate = "";         // 时间
    public double amount = 0.0;             // 金额
    public int paymentWay = 0;              // 支付方式
    public int status = 0;                  // 状态
    public String OrgTradeTime = "";        // 交易时间


}
