/*
 * Implements AnalyticsManager.AnalyticsTracker by writing each call to the log under the tag
 * Analytics. It keeps no state and makes no call other than LogUtils.i.
 */
package com.belmemex.mobile.helper;

import android.content.Context;

import com.brivotra.shadowsocks.model.AnalyticsManager;
import com.tordevio.core.log.LogUtils;

import java.util.Map;

/**
 * The app's analytics tracker: it writes each event to the app's log.
 */
public class FirebaseEventTracker implements AnalyticsManager.AnalyticsTracker {
    private static final String TAG = "Analytics";

    /**
     * The context is taken only to fit the constructor callers use, and is not kept.
     */
    public FirebaseEventTracker(Context context) {
    }

    @Override
    public void onStart(Context context) {
        // Only the class name of the context is logged, and a null context would throw here.
        LogUtils.i(TAG, "session start " + context.getClass().getSimpleName());
    }

    @Override
    public void onEvent(Context context, String category, String label) {
        LogUtils.i(TAG, "event " + category + ": " + label);
    }

    @Override
    public void onUserProperty(String key, String value) {
        LogUtils.i(TAG, "user property " + key + "=" + value);
    }

    @Override
    public void onScreenName(String screenName) {
        // Logs under the same "screen" text as onScreen, so the log does not show which of the two
        // was called.
        LogUtils.i(TAG, "screen " + screenName);
    }

    @Override
    public void onScreen(Context context, String name) {
        LogUtils.i(TAG, "screen " + name);
    }

    @Override
    public void onEventWithParams(Context context, String eventName, Map<String, String> params) {
        // The map is logged through its toString, so keys and values appear as "{key=value}".
        LogUtils.i(TAG, "event " + eventName + " " + params);
    }

    @Override
    public void onStop(Context context) {
        LogUtils.i(TAG, "session stop " + context.getClass().getSimpleName());
    }
}
