/*
 * Holds fixed settings for the Google channel release build, read elsewhere as plain constants.
 */
package com.belmemex.pro;

/**
 * Build configuration constants of this app variant.
 */
public final class AppBuildConfig {

    /**
     * These are static final compile-time constants, so they are inlined wherever they are used,
     * and any change needs a rebuild of the code that uses them.
     */
    public static final boolean DEBUG_ENABLED = false;


    public static final String PACKAGE_NAME = "com.belmemex.gppro";
    public static final String BUILD_TYPE = "release";
    public static final String CHANNEL = "google";
    public static final int VERSION_CODE = 478;
    public static final String VERSION_NAME = "2.3.2";
}
