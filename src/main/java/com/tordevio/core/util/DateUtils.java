/*
 * Turns millisecond timestamps into text with a caller-given pattern.
 */
package com.tordevio.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting of the core library.
 */
public class DateUtils {

    /**
     * Formats a time in milliseconds with the given pattern, in the device's time zone.
     */
    public static String format(long millis, String pattern) {
        // A fresh formatter per call avoids sharing SimpleDateFormat across threads; Locale.US
        // keeps digits and names in English whatever the device language.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }
}
