package com.brivotra.shadowsocks.utils;

import android.content.Context;
import android.os.Looper;

import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.report.ExceptionReporter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance = null;
    private Context appContext = null;
    /**
     * The handler that init() replaced (the platform's, which ends the process); each crash is
     * handed on to it once reported.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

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
        // Reporting runs on a new thread that prepares its own Looper; the looper is quit once the
        // report is sent, so loop() ends the thread after what was posted to it.
        Thread reporter = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                LogUtils.i(throwable.getMessage());
                ExceptionReporter.getInstance().reportExceptionOnly(throwable.getMessage());
                Looper.myLooper().quitSafely();
                Looper.loop();

            }

        };
        reporter.start();
        LogUtils.e("jimmy uncaughtException");
        LogUtils.e("jimmy writeLog");


        LogUtils.e("jimmy uploadException");
        // The report gets up to 2 s before the crash goes on to the replaced handler.
        try {
            reporter.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }

    }

    public void init(Context context) {
        this.appContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not make this handler its own next one.
        if (current != this) {
            defaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
}
