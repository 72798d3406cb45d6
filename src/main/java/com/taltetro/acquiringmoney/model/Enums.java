/*
 * Maps payment channels to fixed int codes and back.
 */
package com.taltetro.acquiringmoney.model;

public class Enums {

    public enum  PaymentWay{
        ZFB(0),
        WX(1),
        SZF(2),
        SWX(3),
        UNDEFINED(9999);

        private int value;

        PaymentWay(int value){
            setValue(value);
        }

        public int getValue()
        {
            return value;
        }

        /**
         * This changes the code of the shared constant for the whole process. fromValue compares
         * literals, not getValue, so it is unaffected.
         */
        public void setValue(int value)
        {
            this.value = value;
        }

        /**
         * Codes 0 to 3 map to their constants. Any other int, for example -1 or 9999, gives
         * UNDEFINED.
         */
        public static PaymentWay fromValue(int v)
        {
            if(v == 0){
                return ZFB;
            }else if(v == 1){
                return WX;
            }else if(v == 2){
                return SZF;
            }else if(v == 3){
                return SWX;
            } else {
                return UNDEFINED;
            }
        }
    }
}
