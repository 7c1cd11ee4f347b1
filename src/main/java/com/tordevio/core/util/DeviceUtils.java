/*
 * Gathers device facts for reports: build fields, the default locale's language, and the package
 * name as bundle id. It also describes the current network connection.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Locale;

/**
 * The device as the reports describe it.
 */
public class DeviceUtils {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getBundleId() {
        // The same as AppUtils.getPackageName, so "" before CoreManager.init.
        return AppUtils.getPackageName();
    }

    /**
     * "WIFI", "MOBILE", another transport's name, or "NONE" when offline.
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkType(Context context) {
        // A null context, a missing service or no active network all fall through to "NONE".
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Locale.US keeps upper-casing free of locale rules, such as the Turkish dotted i.
        return info.getTypeName() == null ? "UNKNOWN" : info.getTypeName().toUpperCase(Locale.US);
    }
}
