package com.brivotra.shadowsocks.utils;

import android.content.Context;
import android.os.Looper;

import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.report.ExceptionReporter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance = null;
    private Context appContext = null;

    private CrashHandler() {
    }

    public synchronized static CrashHandler getInstance() {
        if (CrashHandler.instance == null) {
            CrashHandler.instance = new CrashHandler();
        }
        return CrashHandler.instance;
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable throwable) {
        // Reporting runs on a new thread that prepares its own Looper. Looper.loop() then keeps
        // that thread alive, and this method returns without waiting for it.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                LogUtils.i(throwable.getMessage());
                ExceptionReporter.getInstance().reportExceptionOnly(throwable.getMessage());
                Looper.loop();

            }

        }.start();
        LogUtils.e("jimmy uncaughtException");
        LogUtils.e("jimmy writeLog");


        LogUtils.e("jimmy uploadException");


    }

    public void init(Context context) {
        this.appContext = context.getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
}
