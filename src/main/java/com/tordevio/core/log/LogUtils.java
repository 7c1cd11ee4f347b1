/*
 * Logs to both logcat and LogFileManager's daily file, level by level. d lines are dropped
 * entirely unless LogConfig.debug is set; i, w and e lines always pass.
 */
package com.tordevio.core.log;

import android.util.Log;

/**
 * The app's log: each line goes to logcat and to the day's log file. Debug lines are kept only
 * in debug builds (LogConfig.debug).
 */
public class LogUtils {
    private static final String TAG = "Fob";

    public static void d(String msg) {
        d(TAG, msg);
    }

    /**
     * Tag and message are both checked only after the debug flag, so a d call with debug off costs
     * one branch.
     */
    public static void d(Object tag, String msg) {
        if (LogConfig.debug) {
            // String.valueOf turns a null message into "null" for logcat.
            Log.d(tagOf(tag), String.valueOf(msg));
            LogFileManager.write("D", tagOf(tag), msg);
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(Object tag, String msg) {
        Log.i(tagOf(tag), String.valueOf(msg));
        LogFileManager.write("I", tagOf(tag), msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(Object tag, String msg) {
        Log.w(tagOf(tag), String.valueOf(msg));
        LogFileManager.write("W", tagOf(tag), msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(Object tag, String msg) {
        Log.e(tagOf(tag), String.valueOf(msg));
        LogFileManager.write("E", tagOf(tag), msg);
    }

    /**
     * Logs one message that may hold several lines; with split each line is its own log line.
     */
    public static void iFormat(String tag, String msg, boolean split) {
        // A null message is logged once as is rather than split.
        if (!split || msg == null) {
            i(tag, msg);
            return;
        }
        // String.split drops trailing empty pieces, so "a\nb\n" gives two lines. An empty line in
        // the middle is kept as an empty log line.
        for (String line : msg.split("\n")) {
            i(tag, line);
        }
    }

    /**
     * A null tag becomes "Fob", a String is used as is, and any other object gives its class's
     * simple name, so passing this tags by the caller's class.
     */
    private static String tagOf(Object tag) {
        if (tag == null) {
            return TAG;
        }
        return tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
    }
}
