/*
 * Publishes the application context and the app's identity as static fields, and tracks foreground
 * and background through activity start and stop counts. onCreate fixes the order: counter, crash
 * handler, the subclass's onAppInit, and only then the identity values from the overridable
 * getters, so code in onAppInit still sees their initial values. ActivityCounter calls onBackToApp
 * for the first activity started after the count fell to zero.
 */
package com.brivotra.shadowsocks;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.utils.PackageUtils;
import com.brivotra.shadowsocks.utils.CrashHandler;

/**
 * The Application base of the client: the values every part of the client reads statically, the
 * count of started activities, and the hooks the app fills in.
 */
public abstract class BaseApp extends Application {
    /**
     * Defaults of the client module; the app overrides the getters that return them.
     */
    public static final String APP_TYPE = "";
    public static final String APP_FLAVOR = "";
    public static final String APP_SECRET = "";

    /**
     * Set in attachBaseContext as well as in onCreate, so it is usable from code that runs between
     * the two, such as content providers.
     */
    public static Context appContext;
    public static String appType = "";
    public static String appFlavor = "";
    public static String appSecret = "";
    /**
     * The build channel from the manifest's meta-data, e.g. "google".
     */
    public static String channel = "";
    /**
     * The app's version name, sent as app_version.
     */
    public static String appVersion = "";
    /**
     * Where the install came from, once the install referrer has told.
     */
    public static String mediaSource = "";
    public static boolean offlineMode;
    public static boolean testMode;

    /**
     * Activities started and not yet stopped; 0 when the app is in the background.
     */
    protected int activityCount;
    /**
     * False at launch, so the very first activity start never counts as a return; set only when
     * the count drops to 0.
     */
    private boolean wasInBackground;

    public static Context getAppContext() {
        return appContext;
    }

    protected String getAppType() {
        return APP_TYPE;
    }

    protected String getAppFlavor() {
        return APP_FLAVOR;
    }

    protected String getAppSecret() {
        return APP_SECRET;
    }

    protected String getAppId() {
        return getAppType();
    }

    protected String getAppName() {
        return getPackageName();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Registered first in onCreate, so the count covers every activity the app starts.
        registerActivityLifecycleCallbacks(new ActivityCounter());
        CrashHandler.getInstance().init(this);
        onAppInit();
        // appType takes getAppId, which defaults to getAppType; an app that overrides getAppId
        // sends that value instead.
        appType = getAppId();
        appFlavor = getAppFlavor();
        appSecret = getAppSecret();
        channel = AppUtils.getChannel();
        appVersion = PackageUtils.getAppVersionName(this);
        LogUtils.i("app start: " + getAppName() + " type " + appType + " channel " + channel + " version " + appVersion);
    }

    /**
     * Starts what the app needs before its first screen.
     */
    public void onAppInit() {
    }

    /**
     * Called when an activity starts after the app was in the background.
     */
    public void onBackToApp(Activity activity) {
        LogUtils.i("back to app: " + activity.getClass().getSimpleName());
    }

    /**
     * Counts the started activities; registered before any callbacks of the app, so the count is
     * current when the app's own callbacks run.
     */
    private final class ActivityCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            activityCount++;
            // Example: A starts (1), B starts (2), A stops (1), B stops (0, background), C starts
            // (1) and onBackToApp(C) runs; clearing the flag makes it fire once per return.
            if (activityCount == 1 && wasInBackground) {
                wasInBackground = false;
                onBackToApp(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityCount--;
            if (activityCount == 0) {
                wasInBackground = true;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
