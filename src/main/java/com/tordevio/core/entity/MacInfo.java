/*
 * Builds the device identity once and publishes it as a static instance. The identity pairs an id
 * kept across starts in private preferences with ANDROID_ID. Callers must run init with a context
 * before getInstance returns anything but null.
 */
package com.tordevio.core.entity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The identity of this device towards the server. Android hides the real MAC address, so mac is an
 * id made on the first start and kept in the core's preferences; deviceId is the system's
 * ANDROID_ID, or mac where there is none. Null until CoreManager.init has run.
 */
public class MacInfo implements Entity {
    private static final String PREFS = "tordevio_core";
    private static final String KEY_MAC = "mac";
    /**
     * Volatile so a thread that reads instance sees a MacInfo whose fields were filled before it
     * was assigned.
     */
    private static volatile MacInfo instance;

    public String mac;
    public String deviceId;

    public static MacInfo getInstance() {
        return instance;
    }

    @SuppressLint("HardwareIds")
    public static synchronized void init(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String mac = sp.getString(KEY_MAC, "");
        if (TextUtils.isEmpty(mac)) {
            // A random UUID without its dashes gives 32 hex characters; it is saved once and read
            // back on every later start.
            mac = UUID.randomUUID().toString().replace("-", "");
            // apply writes asynchronously; the in-memory value is used right away either way.
            sp.edit().putString(KEY_MAC, mac).apply();
        }
        MacInfo info = new MacInfo();
        info.mac = mac;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is null or empty, deviceId falls back to the same value as mac.
        info.deviceId = TextUtils.isEmpty(androidId) ? mac : androidId;
        instance = info;
    }
}
