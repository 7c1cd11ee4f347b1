package com.aliyun.sls.android.sdk;

/**
 * Stand-in for the Aliyun Log Service SDK's own logging switch.
 */
public class SLSLog {
    private static boolean enabled;

    public static void enableLog() {
        enabled = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
