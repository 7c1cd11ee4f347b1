package com.tordevio.core.log;

import java.io.File;

/**
 * The log folder of the VPN engine: d is the log directory (LogConfig.logDir), c its engine
 * folder, so that d + c + "/name" is a file in it.
 */
public class g {
    public static String d = "";
    public static final String c = File.separator + "ss";
}
