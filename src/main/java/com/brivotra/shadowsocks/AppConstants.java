/*
 * A static slot the app fills with its member-center class; null until set.
 */
package com.brivotra.shadowsocks;

public class AppConstants {
    /**
     * The member center, set by the app.
     */
    public static Class<?> memberCenterClass;
}
