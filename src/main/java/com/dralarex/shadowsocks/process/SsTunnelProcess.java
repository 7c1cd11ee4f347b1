/*
 * Starts libss-tunnel.so through DaemonProcess.start with a fixed argument list. It holds no
 * SsConfig, because the server settings come from the config file it reads.
 */
package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.operator.SsCallback;

import java.util.Arrays;

/**
 * ss-tunnel: forwards 127.0.0.1:PdnsdProcess.getPdnsdPort() through the server to
 * Default.REMOTE_DNS port 53, run from the ss-tunnel-vpn.conf that SsOperator writes. pdnsd
 * queries it over TCP.
 */
public class SsTunnelProcess extends DaemonProcess {

    private SsTunnelProcess() {
        super("ss-tunnel");
    }

    /**
     * context is not used; each call returns a new instance.
     */
    public static SsTunnelProcess createSsTunnel(Context context) {
        return new SsTunnelProcess();
    }

    public void start(SsCallback callback) {
        start(Arrays.asList(
                Constants.Path.EXE + "/libss-tunnel.so",
                "-b", "127.0.0.1",
                "-L", Constants.Default.REMOTE_DNS + ":53",
                "-c", Constants.Path.BASE + "/ss-tunnel-vpn.conf"), callback);
    }
}
