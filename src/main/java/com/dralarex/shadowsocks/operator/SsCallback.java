package com.dralarex.shadowsocks.operator;

/**
 * Told of the VPN's state by the parts that run it. ShadowsocksVpnService implements it.
 */
public interface SsCallback {
    /**
     * state is one of Constants.State. May be called from any thread.
     */
    void changeState(int state);
}
