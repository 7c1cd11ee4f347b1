/*
 * Receives ping progress: onStart, one onResult per host, then onFinish.
 */
package com.brivotra.shadowsocks.ping;

public interface PingCallback {
    void onStart();

    void onResult(PingResult result);

    void onFinish();
}
