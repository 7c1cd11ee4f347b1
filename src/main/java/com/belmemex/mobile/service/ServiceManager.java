/*
 * A single shared entry point for the background services: init and release hand straight on to
 * the log uploader's own singleton, so the manager keeps no state of its own.
 */
package com.belmemex.mobile.service;

import com.brivotra.shadowsocks.report.OssLogUploader;

/**
 * The app's background services: started with the first screen, released when the app restarts
 * its screens (e.g. after a language change).
 */
public class ServiceManager {
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final ServiceManager instance = new ServiceManager();

    public static ServiceManager getInstance() {
        return instance;
    }

    /**
     * Gets the log upload ready (its credentials come from the server once logged in).
     */
    public void init() {
        OssLogUploader.getInstance().initIfNeeded();
    }

    public void release() {
        OssLogUploader.getInstance().release();
    }
}
