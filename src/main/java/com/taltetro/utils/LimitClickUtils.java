package com.taltetro.utils;

//控制多次点击工具类
public class LimitClickUtils {
    //上次点击的时间
    private static long lastClick = System.currentTimeMillis();

    /**
     * @param ms ms
     * @return 是否快速点击了(ms毫秒内点击)
     */
    public static boolean isFastClick(long ms) {
        if (ms < 0) {
            throw new IllegalArgumentException("ms can't < 0");
        }
        long timeCurrent = System.currentTimeMillis();
        long timeDelay = timeCurrent - lastClick;
        // With ms=500, a click 200 ms after the last accepted one is fast; a delay of exactly 0 is
        // not.
        boolean isFastClick = (0 < timeDelay && timeDelay < ms);
        // The timestamp moves only on accepted clicks, so a burst of rejected clicks is measured
        // from the first accepted one.
        if (!isFastClick) {
            lastClick = timeCurrent;
        }
        return isFastClick;
    }
}
