/*
 * Holds the one Context the core library shares through static calls, so code without a Context of
 * its own can reach resources, preferences and system services. attach prefers the application
 * context over what it is handed. getContext returns null until attach has run.
 */
package com.tordevio.core;

import android.content.Context;

/**
 * The application context that the core library works with, handed over by CoreManager.init.
 */
public class FobApp {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    static void setContext(Context appContext) {
        context = appContext;
    }

    /**
     * For CoreManager in another package of the library.
     */
    public static void attach(Context appContext) {
        // Keeping the application context rather than an Activity means this static field never
        // holds an Activity past its life. A null argument throws here.
        setContext(appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext);
    }
}
