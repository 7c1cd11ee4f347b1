/*
 * Multiplies decimal numbers given as text without binary rounding error.
 */
package com.tordevio.core.util;

import java.math.BigDecimal;

public class NumberUtils {

    /**
     * The exact product of two decimal numbers given as text, as plain text.
     */
    public static String multiply(String a, String b) {
        // "1.50" times "2" gives 3.00, stripped to "3"; toPlainString avoids exponent notation
        // like "1E+1". Non-numeric text throws NumberFormatException.
        return new BigDecimal(a).multiply(new BigDecimal(b)).stripTrailingZeros().toPlainString();
    }
}
