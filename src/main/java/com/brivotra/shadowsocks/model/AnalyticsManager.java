/*
 * Forwards analytics calls to a pluggable AnalyticsTracker held by a lazily created singleton.
 * Every public log and session method first calls isTrackerReady, so until setTracker supplies a
 * tracker each call is dropped with a warning log instead of throwing. Each public method maps to
 * exactly one tracker callback, and both endSession and endSessionWithContext call onStop.
 */
package com.brivotra.shadowsocks.model;

import android.content.Context;

import com.tordevio.core.log.LogUtils;

import java.util.Map;

public class AnalyticsManager {

    private static volatile AnalyticsManager instance;

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    private AnalyticsTracker tracker;

    /**
     * Backend contract that the manager forwards to; the manager never calls these methods with a
     * null tracker.
     */
    public interface AnalyticsTracker {

        void onStart(Context context);

        void onEvent(Context context, String category, String label);

        void onUserProperty(String key, String value);

        void onScreenName(String screenName);

        void onScreen(Context context, String name);

        void onEventWithParams(Context context, String eventName, Map<String, String> params);

        void onStop(Context context);
    }



    /**
     * Forwards to onUserProperty, not onEvent, so the pair is recorded as a user property.
     */
    public void logEvent(String key, String value) {
        if (isTrackerReady()) {
            tracker.onUserProperty(key, value);
        }
    }

    /**
     * Passes tag as the event category and value as its label.
     */
    public void logEventInContext(Context context, String tag, String value) {
        if (isTrackerReady()) {
            tracker.onEvent(context, tag, value);
        }
    }

    public void logScreen(String screenName) {
        if (isTrackerReady()) {
            tracker.onScreenName(screenName);
        }
    }

    public void logScreenInContext(Context context, String className) {
        if (isTrackerReady()) {
            tracker.onScreen(context, className);
        }
    }

    public void endSessionWithContext(Context context) {
        if (isTrackerReady()) {
            tracker.onStop(context);
        }
    }

    public void logEventWithParams(Context context, String eventName, Map<String, String> params) {
        if (isTrackerReady()) {
            tracker.onEventWithParams(context, eventName, params);
        }
    }

    public void startSession(Context context) {
        if (isTrackerReady()) {
            tracker.onStart(context);
        }
    }

    public void endSession(Context context) {
        if (isTrackerReady()) {
            tracker.onStop(context);
        }
    }


    /**
     * The new tracker is used by every later call, and setting null turns all calls back into
     * logged no-ops.
     */
    public void setTracker(AnalyticsTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * The one null guard shared by every forwarding method; it logs a warning on each dropped
     * call.
     */
    private boolean isTrackerReady() {
        if (tracker != null) {
            return true;
        } else {
            LogUtils.w("tracker == null");
            return false;
        }
    }

}
