/*
 * Defines permission bits and tests them against an int mask.
 */
package com.taltetro.acquiringmoney.model;

public class Grant {
    public static final int kGrantSystemSetting = 0x0001;           // 系统设置
    public static final int kGrantReturnBill = 0x0002;              // 收银统计

    /**
     * True only if every bit of whichGrant is set. For example, 3 with 1 gives true and 2 with 1
     * gives false. A whichGrant of 0 always passes.
     */
    public static boolean hasGrant(int myGrant, int whichGrant)
    {
        return ((myGrant & whichGrant) == whichGrant);
    }
}
