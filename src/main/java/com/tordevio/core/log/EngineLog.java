/*
 * Shared static settings that place the VPN engine's logs inside the core's log directory. logDir
 * stays "" until CoreManager.init copies LogConfig.logDir into it.
 */
package com.tordevio.core.log;

import java.io.File;

/**
 * The log folder of the VPN engine: logDir is the log directory (LogConfig.logDir), FOLDER its
 * engine folder, so that logDir + FOLDER + "/name" is a file in it.
 */
public class EngineLog {
    public static String logDir = "";
    public static final String FOLDER = File.separator + "ss";
}
