/*
 * Holds six String constants used as configuration keys: three for AdMob ad settings, one for an
 * upgrade package name, two for first-use flags.
 */
package com.belmemex.mobile.route;

public class AppConfigKeys {

    public static final String ADMOB_APP_ID_KEY = "admob_app_id";
    public static final String ADMOB_NATIVE_ADS_KEY = "admob_native_ads";
    public static final String ADMOB_INTERSTITIAL_ADS_KEY = "admob_interstitial_ads";

    public static final String UPGRADE_PACKAGE_NAME_KEY = "upgrade_package_name";

    public static final String FIRST_OPEN_KEY = "FIRST_OPEN_IN_NEW_VERSION";
    public static final String FIRST_CONNECT_KEY = "FIRST_CONNECT_IN_NEW_VERSION";
}
