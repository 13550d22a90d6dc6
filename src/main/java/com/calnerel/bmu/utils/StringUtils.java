/*
 * Provides a null-tolerant emptiness check and an integer percentage.
 */
package com.calnerel.bmu.utils;

public class StringUtils {

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * current在total中所占的百分比
     */
    public static int getPercent(int current, int total) {
        // Truncates, so 1 of 3 gives 33; total must not be zero.
        return current * 100 / total;
    }
}
