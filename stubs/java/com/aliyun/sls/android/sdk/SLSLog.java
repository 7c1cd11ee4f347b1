package com.aliyun.sls.android.sdk;

/**
 * Stand-in for the Aliyun Log Service SDK's own logging switch.
 */
public class SLSLog {
    public static void enableLog() {
        // the stand-in has no log of its own to switch on
    }
}
