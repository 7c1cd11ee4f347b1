/*
 * Static logging facade that forwards four levels to one replaceable ILog; the default logger
 * drops every message until setLogger installs another, and the swap applies to all later calls
 * from every class.
 */
package com.dralarex.shadowsocks.log;

import androidx.annotation.NonNull;

public class SsLog {

    private static ILog mLogger = new DefaultLogger();

    public static void i(String msg) {
        mLogger.i(msg);
    }

    public static void e(String msg) {
        mLogger.e(msg);
    }

    public static void w(String msg) {
        mLogger.w(msg);
    }

    public static void d(String msg) {
        mLogger.d(msg);
    }

    public static void setLogger(@NonNull ILog logger) {
        mLogger = logger;
    }

    private static class DefaultLogger implements ILog {

        @Override
        public void i(String msg) {

        }

        @Override
        public void e(String msg) {

        }

        @Override
        public void w(String msg) {

        }

        @Override
        public void d(String msg) {

        }
    }
}
