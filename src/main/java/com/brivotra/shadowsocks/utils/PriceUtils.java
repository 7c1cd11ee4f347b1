/*
 * Price arithmetic done on BigDecimal values made from each double's shortest decimal string, then
 * turned back into double.
 */
package com.brivotra.shadowsocks.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal arithmetic for prices, through BigDecimal.
 */
public class PriceUtils {
    private static final int SCALE = 2;

    /**
     * BigDecimal.valueOf starts from the double's decimal string, so 0.1 * 3 gives 0.3 rather than
     * 0.30000000000000004.
     */
    public static double multiply(double a, double b) {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double subtract(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
    }

    /**
     * Rounded half up to two decimals.
     */
    public static double divide(double a, double b) {
        return divide(a, b, SCALE);
    }

    /**
     * A b of zero throws ArithmeticException. At scale 2, 10 / 3 gives 3.33 and 2 / 3 gives 0.67.
     */
    public static double divide(double a, double b, int scale) {
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), scale, RoundingMode.HALF_UP).doubleValue();
    }
}
