/*
 * Describes one navigation destination: the Activity class to open plus an optional Bundle, extras
 * and params maps, flags, a pending marker and a request code. Instances come from of or the
 * constructor and are filled by setters; UrlJumper reads only the activity class. Unset values
 * have defaults: flags and requestCode are -1, pending is false, params starts as an empty map,
 * while bundle and extras start null.
 */
package com.belmemex.mobile.route;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RouteTarget {

    public static final String CONFIG_FUN_BEAN_KEY = "configFunBean";

    private Class<?> activityClass;
    private Bundle bundle;
    private Map<String, String> extras;
    private Map<String, String> params = new HashMap<>();
    private int flags;
    private boolean pending = false;
    private int requestCode = -1;

    public RouteTarget(Class<?> aClass) {
        this.flags = -1;
        this.activityClass = aClass;
    }

    public static RouteTarget of(Class<?> activityClass) {
        return new RouteTarget(activityClass);
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    public int getFlags() {
        return flags;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public boolean isPending() {
        return pending;
    }

    public void setActivityClass(Class<?> activityClass) {
        this.activityClass = activityClass;
    }

    /**
     * Replaces the map rather than merging into it; passing null makes getParams return null.
     */
    public void setParams(Map<String, String> map) {
        this.params = map;
    }

    public void setExtras(Map<String, String> map) {
        this.extras = map;
    }

    public int getRequestCode() {
        return this.requestCode;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

}
