/*
 * Builds pdnsd's config text from the PDNSD template and the ipv6 flag of SsConfig, and writes it
 * under Constants.Path.BASE. It then launches libpdnsd.so through DaemonProcess.start, with -c
 * naming that file. The file is rewritten on every start, so a changed ipv6 setting takes effect
 * on the next run.
 */
package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.operator.SsCallback;
import com.dralarex.shadowsocks.utils.ConfigUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Locale;

/**
 * pdnsd: the DNS server that tun2socks sends the tun's DNS queries to (--dnsgw, PRIVATE_VLAN
 * "1" port 8153 in SsOperator). It caches and asks ss-tunnel over TCP. It listens on every
 * address, since it starts before the tun interface, whose address tun2socks sends to.
 */
public class PdnsdProcess extends DaemonProcess {
    /**
     * The port of ss-tunnel that pdnsd queries.
     */
    private static final int PDNSD_PORT = 8163;

    /**
     * Slots: cache folder, ss-tunnel port, extra server lines. The listen port is the --dnsgw
     * port of SsOperator.
     */
    private static final String PDNSD = "global {\n"
            + " perm_cache = 2048;\n"
            + " cache_dir = \"%s\";\n"
            + " server_ip = 0.0.0.0;\n"
            + " server_port = 8153;\n"
            + " query_method = tcp_only;\n"
            + " min_ttl = 15m;\n"
            + " max_ttl = 1w;\n"
            + " timeout = 10;\n"
            + " daemon = off;\n"
            + "}\n"
            + "\n"
            + "server {\n"
            + " label = \"remote\";\n"
            + " ip = 127.0.0.1;\n"
            + " port = %d;\n"
            + "%s"
            + "}\n";

    private final SsConfig config;

    private PdnsdProcess(SsConfig config) {
        super("pdnsd");
        this.config = config;
    }

    /**
     * context is not used; each call returns a new instance bound to ssConfig.
     */
    public static PdnsdProcess createPdnsd(Context context, SsConfig ssConfig) {
        return new PdnsdProcess(ssConfig);
    }

    public static int getPdnsdPort() {
        return PDNSD_PORT;
    }

    /**
     * Writes pdnsd-vpn.conf, then starts pdnsd on it. Without ipv6 the tun carries no IPv6, so
     * answers holding an IPv6 address are refused: apps then connect over IPv4, through the VPN.
     */
    public void start(SsCallback callback) {
        // A null ipv6 counts as off. The reject lines fill the third slot, inside the server
        // block; with ipv6 on, that slot is empty.
        String reject = Boolean.TRUE.equals(config.ipv6) ? "" : " reject = ::/0;\n reject_policy = fail;\n";
        // Locale.ENGLISH keeps %d in ASCII digits whatever the device locale, so the server block
        // reads "port = 8163;".
        String conf = String.format(Locale.ENGLISH, PDNSD,
                Constants.Path.BASE,
                PDNSD_PORT,
                reject);
        File file = new File(Constants.Path.BASE, "pdnsd-vpn.conf");
        PrintWriter writer = ConfigUtils.printToFile(file);
        writer.print(conf);
        // The writer is closed before the daemon starts, which flushes the config completely
        // before pdnsd reads it.
        writer.close();
        start(Arrays.asList(Constants.Path.EXE + "/libpdnsd.so", "-c", file.getAbsolutePath()), callback);
    }
}
