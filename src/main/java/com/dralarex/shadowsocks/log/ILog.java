/*
 * Four levels, from debug to error, and each takes one finished message line.
 */
package com.dralarex.shadowsocks.log;

/**
 * Receiver of the VPN core's log lines; SsLog forwards to the one installed by setLogger.
 */
public interface ILog {
    void d(String msg);

    void w(String msg);

    void i(String msg);

    void e(String msg);
}
