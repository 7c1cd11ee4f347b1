/*
 * Records the app's main and boot screen classes in static fields and fills Constants.Path from
 * the application, logging both paths. Anything that reads those paths depends on init having run.
 */
package com.dralarex.shadowsocks;

import android.app.Application;

import com.dralarex.shadowsocks.log.SsLog;

/**
 * Entry point of the VPN core. init runs from Application.onCreate, before any VPN start.
 */
public class FobSs {
    /**
     * The app's main screen.
     */
    public static Class<?> sMainCls;
    /**
     * The screen the app boots into (launcher).
     */
    public static Class<?> sBootCls;

    /**
     * Records the main and boot screens, a null class keeping the one already assigned, and sets
     * Constants.Path from the application: BASE to its files folder, EXE to its native library
     * folder.
     */
    public static void init(Application app, Class<?> mainCls, Class<?> bootCls) {
        if (mainCls != null) {
            sMainCls = mainCls;
        }
        if (bootCls != null) {
            sBootCls = bootCls;
        }
        // The app's private files folder, which the platform creates if it is missing.
        Constants.Path.BASE = app.getFilesDir().getAbsolutePath();
        Constants.Path.EXE = app.getApplicationInfo().nativeLibraryDir;
        SsLog.i("FobSs init base = " + Constants.Path.BASE + " | exe = " + Constants.Path.EXE);
    }
}
