/*
 * Resolves the API base URL again on every getHost call and remembers the last one. It notifies
 * the registered listeners synchronously when the value changes.
 */
package com.tordevio.core.host;

import android.content.Context;
import android.text.TextUtils;

import com.tordevio.core.FobApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives the API base URL. It is a setting, not a fixed address: the system property
 * {@value #HOST_PROPERTY} when a run or a test sets it, else the app's string resource
 * {@value #HOST_RESOURCE}. When the setting changes, the listeners are told before the new host is
 * returned.
 */
public class HostManager {
    public static final String HOST_PROPERTY = "api.host";
    public static final String HOST_RESOURCE = "api_host";

    private static final HostManager instance = new HostManager();
    private final List<HostChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null until the first getHost, so the first resolution never counts as a change.
     */
    private String lastHost;

    public static HostManager getInstance() {
        return instance;
    }

    /**
     * The contains check keeps a listener from being added twice; CopyOnWriteArrayList lets this
     * run while getHost is iterating.
     */
    public void addListener(HostChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Throws IllegalStateException when neither source gives a non-empty value.
     */
    public String getHost() {
        String host = System.getProperty(HOST_PROPERTY);
        if (TextUtils.isEmpty(host)) {
            host = hostFromResources();
        }
        if (TextUtils.isEmpty(host)) {
            throw new IllegalStateException("no API host: set " + HOST_PROPERTY + " or the string " + HOST_RESOURCE);
        }
        // A value without a trailing slash gets one, so resolving it with or without the slash
        // counts as the same host.
        if (!host.endsWith("/")) {
            host = host + "/";
        }
        boolean changed;
        // Only the compare-and-store is locked; listeners run outside the lock, on the caller's
        // thread. A listener that calls getHost again gets the same host and triggers no second
        // round.
        synchronized (this) {
            changed = lastHost != null && !lastHost.equals(host);
            lastHost = host;
        }
        if (changed) {
            for (HostChangeListener listener : listeners) {
                listener.resetRxService();
            }
        }
        return host;
    }

    private String hostFromResources() {
        Context context = FobApp.getContext();
        if (context == null) {
            return null;
        }
        // getIdentifier returns 0 when the app has no string of that name.
        int id = context.getResources().getIdentifier(HOST_RESOURCE, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
