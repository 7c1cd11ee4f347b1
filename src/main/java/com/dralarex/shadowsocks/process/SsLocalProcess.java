/*
 * Assembles ss-local's arguments from fixed paths plus two SsConfig switches, udpdns and route,
 * and passes them to DaemonProcess.start. The ACL file is looked up only at start time, so an ACL
 * written later takes effect on the next start.
 */
package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.log.SsLog;
import com.dralarex.shadowsocks.operator.SsCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ss-local: the SOCKS proxy on 127.0.0.1:localPort, run from the ss-local-vpn.conf that
 * SsOperator writes. It sends its traffic totals to stat_path, where TrafficStatsThread listens.
 */
public class SsLocalProcess extends DaemonProcess {
    private final SsConfig config;

    private SsLocalProcess(SsConfig config) {
        super("ss-local");
        this.config = config;
    }

    public static SsLocalProcess createSsLocal(Context context, SsConfig ssConfig) {
        return new SsLocalProcess(ssConfig);
    }

    /**
     * UDP is relayed only with udpdns, the one mode in which tun2socks sends UDP to the proxy.
     * Any route but ALL applies the ACL file named by route_path; while that file has not been
     * written yet, everything is proxied.
     */
    public void start(SsCallback callback) {
        // Wrapped in an ArrayList because Arrays.asList has a fixed size and the optional flags
        // are appended below.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Constants.Path.EXE + "/libss-local.so",
                "-b", "127.0.0.1",
                "-S", Constants.Path.BASE + "/stat_path",
                "-c", Constants.Path.BASE + "/ss-local-vpn.conf"));
        if (Boolean.TRUE.equals(config.udpdns)) {
            cmd.add("-u");
        }
        // Route ALL or a null route_path skips the ACL without a warning. A null route differs
        // from ALL, so it still reaches the route_path check.
        if (!Constants.Route.ALL.equals(config.route) && config.route_path != null) {
            File acl = new File(Constants.Path.BASE, config.route_path);
            if (acl.exists()) {
                cmd.add("--acl");
                cmd.add(acl.getAbsolutePath());
            } else {
                SsLog.w("route " + config.route + " but no acl " + acl + ", proxying everything");
            }
        }
        start(cmd, callback);
    }
}
