/*
 * Returns the wall-clock time in milliseconds since the epoch, so it moves if the device clock is
 * changed.
 */
package com.brivotra.shadowsocks.utils;

/**
 * The one clock of the client: every stored or compared time is in milliseconds.
 */
public class TimeUtils {

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
