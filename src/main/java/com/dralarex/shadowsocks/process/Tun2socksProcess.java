/*
 * Wraps tun2socks as a DaemonProcess whose command line arrives prebuilt as one string.
 */
package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.operator.SsCallback;

import java.util.Arrays;

/**
 * tun2socks: moves the tun interface's packets to the SOCKS proxy. It takes the tun descriptor
 * on its sock_path socket, where ShadowsocksVpnThread sends it.
 */
public class Tun2socksProcess extends DaemonProcess {

    private Tun2socksProcess() {
        super("tun2socks");
    }

    public static Tun2socksProcess createTun2socks(Context context) {
        return new Tun2socksProcess();
    }

    /**
     * cmd is the whole command line, split at single spaces, so no argument may hold one.
     */
    public void start(String cmd, SsCallback callback) {
        // "a --b c" becomes [a, --b, c]. Two spaces in a row give an empty argument, and trailing
        // spaces are dropped.
        start(Arrays.asList(cmd.split(" ")), callback);
    }
}
