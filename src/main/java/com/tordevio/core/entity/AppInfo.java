/*
 * Holds one app's package name, display label and icon, each set once in the constructor and read
 * back through getters. Nothing in this class looks them up from the system.
 */
package com.tordevio.core.entity;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the app lists show it.
 */
public class AppInfo {
    private final String packageName;
    private final String appName;
    private final Drawable icon;

    public AppInfo(String packageName, String appName, Drawable icon) {
        this.packageName = packageName;
        this.appName = appName;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
