/*
 * Shared entry point that resets the API client's connections by delegating to ApiManager.
 */
package com.brivotra.shadowsocks.utils;

import com.brivotra.shadowsocks.api.ApiManager;

/**
 * The client's connections to the API server.
 */
public class ConnectManager {
    private static final ConnectManager instance = new ConnectManager();

    public static ConnectManager getInstance() {
        return instance;
    }

    /**
     * Drops the open connections, so the next request connects anew.
     */
    public void refresh() {
        // ApiManager does all the work; this class keeps no state.
        ApiManager.getInstance().resetConnections();
    }
}
