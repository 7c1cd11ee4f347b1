/*
 * Gives every screen the same purchase helper type, GooglePurchaseHelper, built around that
 * screen.
 */
package com.belmemex.mobile.helper;

import com.belmemex.mobile.activity.BaseForNormalActivity;

/**
 * Makes the purchase helper of a screen. The app is built for the "google" channel (the
 * manifest's meta-data "channel", BaseApp.channel), whose purchases go through Google Play, so
 * every screen gets a GooglePurchaseHelper; there is no other channel's helper in the app.
 */
public class HelperFactory {

    /**
     * Static use only.
     */
    private HelperFactory() {
    }

    public static ActivityHelper createHelper(BaseForNormalActivity activity) {
        // Every call makes a new helper. A screen that calls twice holds two separate store
        // connections, and each one must be released.
        return new GooglePurchaseHelper(activity);
    }
}
