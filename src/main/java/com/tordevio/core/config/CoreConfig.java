/*
 * Reports whether background work is restricted for this app, reading the shared context from
 * FobApp. It answers false rather than failing when there is no context yet.
 */
package com.tordevio.core.config;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.tordevio.core.FobApp;

public class CoreConfig {

    /**
     * True when the user has restricted this app's background work (Android 9 and later).
     */
    public static boolean isRestricted() {
        Context context = FobApp.getContext();
        // ActivityManager.isBackgroundRestricted exists only from API 28 (P), so older devices
        // count as unrestricted.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isBackgroundRestricted();
    }
}
