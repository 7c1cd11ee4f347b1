/*
 * Application class for the mobile app. Its app type, flavor and secret getters return BaseApp's
 * own constants, and its lifecycle overrides only call the superclass.
 */
package com.belmemex.mobile;

import android.content.Context;

import com.brivotra.shadowsocks.BaseApp;

public class BaseMobileApp extends BaseApp {

    /**
     * Image resource that AboutActivity.onCreate sets on its icon view.
     */
    public static int iconResId;

    @Override
    protected String getAppType() {
        return BaseApp.APP_TYPE;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }


    @Override
    protected String getAppFlavor() {
        return BaseApp.APP_FLAVOR;
    }

    @Override
    protected String getAppSecret() {
        return BaseApp.APP_SECRET;
    }


    @Override
    public void onAppInit() {
        super.onAppInit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
