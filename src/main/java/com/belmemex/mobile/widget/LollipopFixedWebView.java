/*
 * Builds the web view on an adjusted context when running on API 21 or 22, and on the given
 * context everywhere else.
 */
package com.belmemex.mobile.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that Android 5.0/5.1 can inflate: their WebView crashes on a context with a changed
 * configuration (as the app's language switch makes), so it gets the application's own.
 */
public class LollipopFixedWebView extends WebView {

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        // fixed is static because it must run before the WebView constructor, when no instance
        // exists yet.
        super(fixed(context), attrs);
    }

    private static Context fixed(Context context) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk == android.os.Build.VERSION_CODES.LOLLIPOP || sdk == android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}
