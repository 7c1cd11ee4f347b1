/*
 * Formats a price for display with at most two decimal places.
 */
package com.tordevio.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PriceFormatter {

    /**
     * At most two decimals, rounded half up, without trailing zeros: 30.0 gives "30", 12.5 "12.5".
     */
    public static String format(double price) {
        // BigDecimal.valueOf goes through Double.toString, so 2.675 rounds to "2.68" instead of by
        // its binary value.
        return BigDecimal.valueOf(price).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
