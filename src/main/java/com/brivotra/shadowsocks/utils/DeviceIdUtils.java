/*
 * Gives a random per-install id that persists in the preferences.
 */
package com.brivotra.shadowsocks.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdUtils {
    private static final String KEY_UUID = "device_uuid";

    /**
     * A random id made on the first call and kept in the preferences, so it stays the same
     * across starts.
     */
    public static synchronized String getDeviceId(Context context) {
        // A null context gives an empty id and saves nothing.
        if (context == null) {
            return "";
        }
        String uuid = (String) PrefsUtil.getValue(context, KEY_UUID, "");
        // Because the method is synchronized, two first calls cannot create and save different
        // ids.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PrefsUtil.putValue(context, KEY_UUID, uuid);
        }
        return uuid;
    }
}
