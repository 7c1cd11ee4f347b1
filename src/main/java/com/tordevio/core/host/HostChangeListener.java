/*
 * Callback that HostManager.getHost runs when the resolved host changes.
 */
package com.tordevio.core.host;

/**
 * Told when the API host changes, so that clients built on the old host are dropped.
 */
public interface HostChangeListener {
    void resetRxService();
}
