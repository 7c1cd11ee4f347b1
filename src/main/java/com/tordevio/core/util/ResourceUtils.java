/*
 * Formats a string resource through FobApp's context.
 */
package com.tordevio.core.util;

import com.tordevio.core.FobApp;

public class ResourceUtils {

    public static String getString(int resId, Object... args) {
        // Throws NullPointerException before CoreManager.init, since there is no context yet.
        return FobApp.getContext().getString(resId, args);
    }
}
