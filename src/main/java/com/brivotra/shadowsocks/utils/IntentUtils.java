/*
 * Opens store links through ACTION_VIEW intents. openAppStoreWithMarket builds a market link for a
 * package and can bind it to one store app. When no activity can take that link, it falls back to
 * the store's web page through openMarket, which gives up silently. Every intent is built by
 * viewIntent, so all of them carry FLAG_ACTIVITY_NEW_TASK.
 */
package com.brivotra.shadowsocks.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an app's page in a store.
 */
public class IntentUtils {
    private static final String MARKET_DETAILS = "market://details?id=";
    private static final String WEB_DETAILS = "https://play.google.com/store/apps/details?id=";

    /**
     * Passes no store package, so the system picks the app for the market link.
     */
    public static void openAppStore(Context context, String packageName) {
        openAppStoreWithMarket(context, packageName, null);
    }

    /**
     * In the given store app when marketPackage is set; on the store's web page when no app can
     * open the market link.
     */
    public static void openAppStoreWithMarket(Context context, String packageName, String marketPackage) {
        Intent intent = viewIntent(MARKET_DETAILS + packageName);
        if (marketPackage != null) {
            intent.setPackage(marketPackage);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openMarket(context, WEB_DETAILS + packageName);
        }
    }

    /**
     * Hands a store or web link to the app that opens it; nothing happens when there is none.
     */
    public static void openMarket(Context context, String uri) {
        try {
            context.startActivity(viewIntent(uri));
        } catch (ActivityNotFoundException ignored) {
            // no app for this link
        }
    }

    private static Intent viewIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Needed because the context may be an Application or a service, which can only start an
        // activity in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
