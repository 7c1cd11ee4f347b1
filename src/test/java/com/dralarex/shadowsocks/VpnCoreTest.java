/*
 * Runs the VPN core's process mode under Robolectric. setUp starts FobSs, points the daemon
 * directory at stubs/bin, records info log lines and creates the VPN service. Each test calls
 * SsOperator init before start or startTun2Sock, then checks the config files written under
 * Constants.Path.BASE and the logged command lines. tearDown kills the daemons so that none
 * outlives its test.
 */
package com.dralarex.shadowsocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivotra.shadowsocks.ClientTestApp;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.log.ILog;
import com.dralarex.shadowsocks.log.SsLog;
import com.dralarex.shadowsocks.operator.SsOperator;
import com.dralarex.shadowsocks.utils.ConfigUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the VPN core hands its daemons in process mode: their config files and command lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClientTestApp.class)
public class VpnCoreTest {
    /**
     * Collects the info messages from the logger; the tests look here for the "start ... =>"
     * command lines.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private ShadowsocksVpnService service;

    @Before
    public void setUp() {
        FobSs.init(RuntimeEnvironment.getApplication(), null, null);
        // Daemons are launched from this directory, and the expected command lines below are built
        // from the same value.
        Constants.Path.EXE = new File("stubs/bin").getAbsolutePath();
        SsLog.setLogger(new ILog() {
            public void d(String msg) {
            }

            public void w(String msg) {
            }

            public void i(String msg) {
                log.add(msg);
            }

            public void e(String msg) {
            }
        });
        service = Robolectric.buildService(ShadowsocksVpnService.class).create().get();
    }

    @After
    public void tearDown() {
        SsOperator.get().killProcess();
    }

    private static SsConfig config() {
        SsConfig config = new SsConfig("test", "127.0.0.3", "pw-1", "aes-256-gcm", 18388);
        config.isUseGo = false;
        return config;
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Constants.Path.BASE, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void ssLocalAndSsTunnelGetTheServerAndTheAcl() throws Exception {
        // These entries are written, in this order, under [bypass_list] in the ACL file.
        ConfigUtils.configProxyList(Arrays.asList("example.cn", "10.0.0.0/8"));
        SsConfig config = config();
        config.route = Constants.Route.AI_PROXY;
        SsOperator.get().init(service, config);
        SsOperator.get().start(service);

        JsonObject local = JsonParser.parseString(read("ss-local-vpn.conf")).getAsJsonObject();
        assertEquals("127.0.0.3", local.get("server").getAsString());
        assertEquals(18388, local.get("server_port").getAsInt());
        assertEquals(1080, local.get("local_port").getAsInt());
        assertEquals("pw-1", local.get("password").getAsString());
        assertEquals("aes-256-gcm", local.get("method").getAsString());
        // ss-local keeps a timeout of 600, while the tunnel below uses 10.
        assertEquals(600, local.get("timeout").getAsInt());
        JsonObject tunnel = JsonParser.parseString(read("ss-tunnel-vpn.conf")).getAsJsonObject();
        assertEquals(8163, tunnel.get("local_port").getAsInt());
        assertEquals(10, tunnel.get("timeout").getAsInt());
        assertEquals("[proxy_all]\n\n[bypass_list]\nexample.cn\n10.0.0.0/8\n", read(Constants.Route_PATH.BYPASS));
        String base = Constants.Path.BASE;
        assertTrue(log.contains("start ss-local => " + Constants.Path.EXE + "/libss-local.so -b 127.0.0.1 -S "
                + base + "/stat_path -c " + base + "/ss-local-vpn.conf --acl " + base + "/bypass.acl"));
    }

    @Test
    public void withUdpDnsTheRunningSsLocalAloneKeepsTheProxyAlive() {
        SsConfig config = config();
        // With UDP DNS on, the running ss-local process alone is expected to count as alive.
        config.udpdns = true;
        SsOperator.get().init(service, config);
        SsOperator.get().start(service);
        assertTrue(SsOperator.get().isSsProcessAlive());
    }

    @Test
    public void tun2socksGetsTheTunTheProxyAndTheDns() {
        SsConfig config = config();
        SsOperator.get().init(service, config);
        // 42 is passed as the tun descriptor and shows up as --tunfd; the state callback does
        // nothing here.
        SsOperator.get().startTun2Sock(42, state -> {
        });
        String cmd = "start tun2socks => " + Constants.Path.EXE + "/libtun2socks.so --netif-ipaddr 172.19.0.2"
                + " --netif-netmask 255.255.255.0 --socks-server-addr 127.0.0.1:1080 --tunfd 42 --tunmtu 1500"
                + " --loglevel 0 --sock-path " + Constants.Path.BASE + "/sock_path --logger stdout";
        assertTrue(log.contains(cmd + " --dnsgw 172.19.0.1:8153"));

        config.udpdns = true;
        config.ipv6 = true;
        SsOperator.get().startTun2Sock(42, state -> {
        });
        // With UDP DNS and IPv6 on, the DNS gateway is dropped and the IPv6 address and
        // --enable-udprelay follow instead. The log keeps both commands, so contains finds each
        // one.
        assertTrue(log.contains(cmd + " --netif-ip6addr fdfe:dcba:9876::2 --enable-udprelay"));
    }
}
