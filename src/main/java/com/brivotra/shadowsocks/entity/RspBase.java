/*
 * Every server response class extends this, inheriting the status envelope and a cache slot keyed
 * by its runtime class. setCache writes to memory first and then, when a context exists, to the
 * preferences. getCache checks memory and falls back to the preferences, keeping what it finds
 * there; clear drops both copies.
 */
package com.brivotra.shadowsocks.entity;

import android.content.Context;

import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.brivotra.shadowsocks.utils.TimeUtils;
import com.tordevio.core.util.JsonUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The envelope of every server answer, and a cache that keeps the last answer of each class. The
 * cache lives in memory and, once the app context is set, also as JSON in the preferences under
 * "cache_" + class name, so that it survives a restart; it is read back on the first getCache.
 */
public class RspBase implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String KEY_PREFIX = "cache_";
    /**
     * Keyed by the concrete class, so a subclass instance is stored under its subclass, not under
     * RspBase; ConcurrentHashMap lets threads read and write without locks.
     */
    private static final Map<Class<?>, Object> caches = new ConcurrentHashMap<>();

    /**
     * "ok" on success.
     */
    public String status;
    public int code;
    public String error;
    /**
     * When setCache last ran, in milliseconds; kept in the stored JSON too.
     */
    private long cacheTime;

    public boolean isSuccess() {
        return "ok".equals(status);
    }

    public long getCacheTime() {
        return cacheTime;
    }

    /**
     * Makes this object the cached one of its class, stamped with the current time.
     */
    public void setCache() {
        cacheTime = TimeUtils.getCurrentTime();
        // getClass() gives each response type its own slot, and a newer object replaces the older
        // one.
        caches.put(getClass(), this);
        Context context = BaseApp.getAppContext();
        if (context != null) {
            PrefsUtil.putValue(context, KEY_PREFIX + getClass().getName(), JsonUtils.toJson(this));
        }
    }

    /**
     * The cached object of the class, or null when there is none.
     */
    public static <T> T getCache(Class<T> cls) {
        Object cached = caches.get(cls);
        if (cached == null) {
            // On a miss, load reads the preferences; a null result is not stored, so a later call
            // tries again.
            cached = load(cls);
            if (cached != null) {
                caches.put(cls, cached);
            }
        }
        // A null from both memory and storage passes through cast as null.
        return cls.cast(cached);
    }

    public static void clear(Class<?> cls) {
        caches.remove(cls);
        Context context = BaseApp.getAppContext();
        if (context != null) {
            PrefsUtil.remove(context, KEY_PREFIX + cls.getName());
        }
    }

    private static <T> T load(Class<T> cls) {
        Context context = BaseApp.getAppContext();
        if (context == null) {
            return null;
        }
        return JsonUtils.fromJson((String) PrefsUtil.getValue(context, KEY_PREFIX + cls.getName(), ""), cls);
    }
}
