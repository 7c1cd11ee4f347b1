/*
 * Sets up the app at process start. The constructor sets static ids and API settings, and
 * attachBaseContext installs MultiDex. onCreate registers for activity lifecycle callbacks, sets
 * the default language, log reporting, the main, boot and member center classes, and analytics,
 * and then starts the shadowsocks library. The language flag is shared by the lifecycle callbacks:
 * a stop while activityCount is zero sets it, and the next activity start applies the saved
 * language again.
 */
package com.belmemex.pro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.belmemex.mobile.BaseMobileApp;
import com.belmemex.mobile.helper.FirebaseEventTracker;
import com.belmemex.pro.activity.MemberCenterActivity;
import com.belmemex.pro.activity.ProMainActivity;
import com.belmemex.pro.activity.SplashActivity;
import com.dralarex.shadowsocks.FobSs;
import com.dralarex.shadowsocks.log.ILog;
import com.dralarex.shadowsocks.log.SsLog;
import com.brivotra.shadowsocks.AppConstants;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.api.ApiConfig;
import com.brivotra.shadowsocks.model.AnalyticsManager;
import com.brivotra.shadowsocks.report.SlsLogReporter;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.brivotra.shadowsocks.utils.SpUtils;

import java.util.Locale;

public class ProMyApp extends BaseMobileApp implements Application.ActivityLifecycleCallbacks{

    private Activity currentActivity = null;


    /**
     * The Application constructor runs before attachBaseContext and onCreate, so the app type,
     * icon and API settings are set before either lifecycle method runs.
     */
    public ProMyApp() {
        BaseApp.appType = "38";
        BaseMobileApp.iconResId = R.mipmap.ic_launcher;
        ApiConfig.configure("transocks_pro", "cn");
    }
    @Override
    protected String getAppId() {
        // Returns the type that the constructor set.
        return BaseApp.appType;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed this early so that classes in secondary dex files can load during
        // onCreate on older devices.
        androidx.multidex.MultiDex.install(this);
    }

    /**
     * Only this method writes currentActivity. getCurrentActivity() returns the activity last
     * passed here, or null before the first call.
     */
    public void onLeaveApp(Activity activity) {
        currentActivity = activity;

    }

    @Override
    protected String getAppSecret(){
        // Each call also stores the secret in BaseApp.appSecret.
        return BaseApp.appSecret = AppUtils.getAppSecret();
    }

    @Override
    public void onAppInit() {
        super.onAppInit();
        // Runs after super.onAppInit(), so the base initialization happens first.
        com.tordevio.core.manager.CoreManager.getInstance().init(this,false);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    // Forwards shadowsocks library logs to the app logger
    static final class SsLogger implements ILog {
        @Override
        public void d(String msg) {
            LogUtils.d(msg);
        }

        @Override
        public void w(String msg) {
            LogUtils.w(msg);
        }

        @Override
        public void i(String msg) {
            LogUtils.i(msg);
        }

        @Override
        public void e(String msg) {
            LogUtils.e(msg);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BaseApp.offlineMode = false;
        // Registered early in onCreate so that the language callbacks see every activity from the
        // first one on.
        registerActivityLifecycleCallbacks(this);
        initDefaultLanguage();
        SlsLogReporter.getInstance().configure(this, "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET", "transocks-client-3", "ap-northeast-1.log.aliyuncs.com");
        // These classes are assigned before initFobSs() calls FobSs.init.
        FobSs.sMainCls = ProMainActivity.class;
        FobSs.sBootCls = SplashActivity.class;
        AppConstants.memberCenterClass = MemberCenterActivity.class;
        AnalyticsManager.getInstance().setTracker(new FirebaseEventTracker(this));
        initFobSs();
    }

    @Override
    public void onBackToApp(Activity activity) {
        super.onBackToApp(activity);
    }

    @Override
    protected String getAppName(){
        // Each call also stores the localized app name in BaseApp.appFlavor.
        return BaseApp.appFlavor = getString(R.string.app_name);
    }

    private void initFobSs() {
        // The logger is set only after init, so any SsLog output during FobSs.init does not pass
        // through SsLogger.
        FobSs.init(this, ProMainActivity.class, null);
        SsLog.setLogger(new SsLogger());
    }

    // Set when the app goes to the background, so the language is applied again on return
    private boolean languageDirty;

    // Picks "zh" or "en" from the system locale when no language is saved yet
    private void initDefaultLanguage() {
        // Example: with nothing saved and a system locale of zh-TW, getLanguage() gives "zh" and
        // "zh" is stored, while an fr-FR device stores "en". A value that is already saved is
        // never overwritten here.
        String lang = (String) PrefsUtil.getValue(appContext, "app_language", "");
        if (TextUtils.isEmpty(lang)) {
            if (Locale.getDefault().getLanguage().startsWith("zh")) {
                PrefsUtil.putValue(appContext, "app_language", "zh");
            } else {
                PrefsUtil.putValue(appContext, "app_language", "en");
            }
        }
        applySavedLanguage();
    }

    // Applies the saved app language on devices below API 26
    private void applySavedLanguage() {
        // On API 26 and above this method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The "zh" default applies only when no value is stored, and initDefaultLanguage
            // always stores one before its first call.
            SpUtils.setLanguage(getApplicationContext(), (String) PrefsUtil.getValue(BaseApp.appContext, "app_language", "zh"));
        }
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The flag is cleared before the language is applied, so it is applied once per return and
        // not on every later start.
        if (languageDirty) {
            languageDirty = false;
            applySavedLanguage();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // activityCount is inherited. When it reads zero at a stop, the flag is set so the next
        // activity start applies the language again.
        if (activityCount == 0) {
            languageDirty = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
