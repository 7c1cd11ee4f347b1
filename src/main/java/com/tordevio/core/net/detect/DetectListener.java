/*
 * Default receiver of a detection's outcome: it only writes one info line tagged "Detect", naming
 * the detection.
 */
package com.tordevio.core.net.detect;

import com.tordevio.core.log.LogUtils;

/**
 * Told how a detection ended. The name tells the detection apart in the log.
 */
public class DetectListener {
    private final String name;

    public DetectListener(String name) {
        this.name = name;
    }

    public void onSuccess() {
        LogUtils.i("Detect", name + " success");
    }

    public void onFailure(Throwable t) {
        // The Throwable is logged through its toString, so only its class and message appear, not
        // its stack trace.
        LogUtils.i("Detect", name + " failure: " + t);
    }
}
