/*
 * Converts objects to and from JSON with one shared Gson instance. Reading turns bad input into
 * null instead of throwing.
 */
package com.tordevio.core.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtils {
    /**
     * One instance serves all callers because Gson is thread-safe.
     */
    private static final Gson gson = new Gson();

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * Null for an empty or malformed text.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Malformed text throws JsonSyntaxException, a subclass of JsonParseException, and so
            // yields null.
            return gson.fromJson(json, cls);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
