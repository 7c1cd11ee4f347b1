/*
 * Sets up the core library once for an application context, in the order the other parts depend
 * on. It first shares the context, then fixes the log directory before creating its folders, then
 * builds the device identity and registers the activity stack.
 */
package com.tordevio.core.manager;

import android.app.Application;
import android.content.Context;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.log.LogConfig;
import com.tordevio.core.log.LogFileManager;
import com.tordevio.core.log.EngineLog;

import java.io.File;

/**
 * Starts the core library: the context, the log folders, the device identity and the activity
 * stack. Runs once for an application; later calls for it do nothing.
 */
public class CoreManager {
    private static final CoreManager instance = new CoreManager();
    /**
     * The application context of the last completed init, compared by identity.
     */
    private Context initialized;

    public static CoreManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context, boolean debug) {
        // Reducing to the application context makes calls from any Activity of the same app
        // compare equal below.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Only a different context passes this check, and a different context runs every step
        // again.
        if (initialized == app) {
            return;
        }
        initialized = app;
        FobApp.attach(app);
        LogConfig.debug = debug;
        // Logs live in "log" under the app's private files directory.
        LogConfig.logDir = new File(app.getFilesDir(), "log").getAbsolutePath();
        // The engine's folder must sit under the same directory so that setLogPath's zip picks it
        // up.
        EngineLog.logDir = LogConfig.logDir;
        // LogFileManager.init runs after logDir is set because it returns early while logDir is
        // null.
        LogFileManager.init();
        MacInfo.init(app);
        // Only an Application can register lifecycle callbacks; otherwise isTopActivity always
        // answers false.
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(ActivityStackManager.getInstance());
        }
    }
}
