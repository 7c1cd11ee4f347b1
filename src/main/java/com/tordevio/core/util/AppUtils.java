/*
 * Reads the app's own identity through FobApp's shared context. Each call returns "" instead of
 * failing while there is no context yet.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tordevio.core.FobApp;

/**
 * What the app says of itself: its package and the channel it was built for (the manifest's
 * meta-data "channel").
 */
public class AppUtils {

    public static String getPackageName() {
        Context context = FobApp.getContext();
        return context == null ? "" : context.getPackageName();
    }

    /**
     * The account the store keeps this app's purchases under: Google Play records each purchase
     * with the package name of the app that made it (Purchase.getPackageName()), so this is the
     * app's package name. Purchases whose package differs belong to another app and are not this
     * app's to restore.
     */
    public static String getAccountId() {
        return getPackageName();
    }

    /**
     * The package_name that the server knows this app by.
     */
    public static String getAppSecret() {
        return getPackageName();
    }

    /**
     * Returns "" when there is no context, no meta-data, or no "channel" entry.
     */
    public static String getChannel() {
        Context context = FobApp.getContext();
        if (context == null) {
            return "";
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // A manifest value that parses as a number is stored as an Integer, which getString
            // does not convert, so such a channel also gives "".
            return meta == null ? "" : meta.getString("channel", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
