/*
 * Static settings read by LogUtils and LogFileManager. While logDir is null, LogFileManager skips
 * every file step, so log lines reach logcat only.
 */
package com.tordevio.core.log;

/**
 * Where the logs are kept and how much is logged. logDir is set by CoreManager.init; the zipped
 * logs lie in its "logs" folder.
 */
public class LogConfig {
    public static String logDir;
    public static boolean debug;
}
