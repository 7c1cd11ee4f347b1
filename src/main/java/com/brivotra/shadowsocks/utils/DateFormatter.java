/*
 * Formats epoch milliseconds as text in a given pattern.
 */
package com.brivotra.shadowsocks.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * A time in milliseconds in the given pattern, in the device's time zone.
     */
    public static String format(long millis, String pattern) {
        // Makes a new formatter on every call, because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
