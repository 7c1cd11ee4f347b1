/*
 * Every overload ends in show(Context, CharSequence, int), which drops a null context or empty
 * text, switches to the application context, and calls Toast.makeText on the main looper: directly
 * when the caller is already there, otherwise by posting to a new Handler on that looper.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.tordevio.core.FobApp;

/**
 * Toasts from any thread; an empty text shows nothing.
 */
public class ToastUtils {

    public static void show(CharSequence text) {
        show(FobApp.getContext(), text, Toast.LENGTH_SHORT);
    }

    public static void show(int resId) {
        show(FobApp.getContext(), resId);
    }

    /**
     * getString runs before the null check in the three-argument show, so a null context here
     * throws instead of being ignored.
     */
    public static void show(Context context, int resId) {
        show(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void show(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void show(Context context, CharSequence text, int duration) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        // The lambda captures app rather than context, so a toast posted for later holds the
        // application context, not the caller's; the given context is used only when
        // getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable toast = () -> Toast.makeText(app, text, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }
}
