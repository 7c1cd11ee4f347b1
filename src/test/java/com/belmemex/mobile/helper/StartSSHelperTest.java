/*
 * Tests StartSSHelper as the main screen uses it: it takes a session from the test server, asks
 * for VPN permission, starts ShadowsocksVpnService with an SsConfig extra, and reports the
 * service's states to a ConnectionListener. The listener records each callback in heard, which the
 * tests compare in order or poll with idleUntil. setUpVpn points the engine's executables at
 * stubs/bin and resets the tun builder count; the two @After methods destroy a service left
 * running and wait until the server's open VPN sessions drop back to the count taken at setup.
 */
package com.belmemex.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.brivotra.shadowsocks.ServerTest;
import com.brivotra.shadowsocks.entity.RspAppInfo;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspConnect;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.line.CacheManager;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.FobSs;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.device.ShadowTunBuilder;
import com.dralarex.shadowsocks.log.ILog;
import com.dralarex.shadowsocks.log.SsLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The connect job as the main screen drives it: a session from the replacement server, the VPN
 * permission, ShadowsocksVpnService, and the service's states back to the listener.
 */
public class StartSSHelperTest extends ServerTest {
    /**
     * Counts the accounts created across the class, so each session gets a fresh email and phone.
     */
    private static int accounts;

    private final List<String> heard = new ArrayList<>();
    /**
     * onMessage and onTrafficUpdate are ignored, so heard holds only state changes and the
     * connect, fail and disconnect events.
     */
    private final ConnectionController.ConnectionListener listener = new ConnectionController.ConnectionListener() {
        @Override
        public void onConnected() {
            heard.add("connected");
        }

        @Override
        public void onFailed(String msg) {
            heard.add("failed");
        }

        @Override
        public void onStateChanged(int state) {
            heard.add("state " + state);
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onTrafficUpdate(long txRate, long rxRate) {
        }

        @Override
        public void onDisconnected() {
            heard.add("disconnected");
        }
    };
    private Activity activity;
    private StartSSHelper helper;
    private int openAtStart;
    private ServiceController<ShadowsocksVpnService> running;

    @Before
    public void setUpVpn() {
        FobSs.init(RuntimeEnvironment.getApplication(), null, null);
        ShadowTunBuilder.reset();
        // Constants.Path.EXE is a static field, so this path stays set for anything run later in
        // the same process.
        Constants.Path.EXE = new File("stubs/bin").getAbsolutePath();
        SsLog.setLogger(new ILog() {
            @Override
            public void i(String msg) {
                System.out.println("ss I " + msg);
            }

            @Override
            public void e(String msg) {
                System.out.println("ss E " + msg);
            }

            @Override
            public void w(String msg) {
                System.out.println("ss W " + msg);
            }

            @Override
            public void d(String msg) {
                System.out.println("ss D " + msg);
            }
        });
        RspBase.clear(RspAppInfo.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new StartSSHelper(activity, listener);
        openAtStart = server.openVpnSessions();
    }

    /**
     * Other tests count the server's open sessions.
     */
    @After
    public void closeSessions() throws Exception {
        // Disconnecting through CacheManager closes the session on the server, which can take a
        // while, hence the wait.
        CacheManager.getInstance().disconnect();
        idleUntil(() -> server.openVpnSessions() == openAtStart);
    }

    /**
     * A paid account's session on line 12, as toConnect gets it.
     */
    private RspConnect session() throws Exception {
        // accounts gives each call a unique email and phone: with accounts at 3, the phone is
        // 1550000 followed by 1003.
        String email = "vpn" + (++accounts) + "@mail.invalid";
        server.grantPaidTime(server.createAccount(email, "86", "1550000" + (1000 + accounts), "secret9"), 3600_000L);
        ServerTest.<RspMisInfo>call(cb -> ApiRequests.accountLoginAndRefreshMisInfo(email, "secret9", cb));
        return ServerTest.<RspConnect>call(cb -> ApiRequests.clickConnect(12, cb)).value;
    }

    private Intent startGranted(RspConnect session) {
        // A null prepare result means the VPN is already allowed, so onConnectResult starts the
        // service at once instead of asking for permission.
        ShadowVpnService.setPrepareResult(null);
        helper.onConnectResult(session);
        return shadowOf(activity).getNextStartedService();
    }

    /**
     * Android creates and starts the service; the service reports CONNECTING, then CONNECTED once
     * the engine listens and tun2socks (stubs/bin) has taken the tun that the Builder's stand-in
     * (ShadowTunBuilder) established. Nothing here sets the state.
     */
    private ServiceController<ShadowsocksVpnService> runConnected(Intent started) throws Exception {
        installProxiedApps(started);
        ServiceController<ShadowsocksVpnService> vpn = Robolectric.buildService(ShadowsocksVpnService.class, started)
                .create().startCommand(0, 1);
        running = vpn;
        // The wait also ends on ERROR or DEAD, so a failed start ends it too; callers check heard
        // to see which came.
        idleUntil(() -> heard.contains("connected") || heard.contains("state " + Constants.State.ERROR)
                || heard.contains("state " + Constants.State.DEAD));
        return vpn;
    }

    /**
     * The device has the apps that the line's app list sends through the VPN.
     */
    private static void installProxiedApps(Intent started) {
        SsConfig config = started.getParcelableExtra(ShadowsocksVpnService.EXTRA_CONFIG);
        // The list may use commas or whitespace, and the empty piece a leading separator yields is
        // skipped; for example "a, b" installs a and b.
        for (String app : config.individual.split("[\\s,]+")) {
            if (!app.isEmpty()) {
                PackageInfo info = new PackageInfo();
                info.packageName = app;
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            }
        }
    }

    /**
     * Takes down what a test left running: tun2socks is a child process.
     */
    @After
    public void stopVpn() {
        if (running != null) {
            running.destroy();
            running = null;
        }
    }

    @Test
    public void connectAsksForTheVpnThenStartsItWithTheServersConfig() throws Exception {
        RspConnect session = session();
        helper.onConnectResult(session);
        // With no prepare result set, the helper first asks for VPN permission with request code
        // 10 and starts no service.
        assertEquals(10, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        // Answering that request with RESULT_OK under the same code 10 is what makes the helper
        // start the service.
        helper.onActivityResult(10, Activity.RESULT_OK, null);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ShadowsocksVpnService.class.getName(), started.getComponent().getClassName());
        SsConfig config = started.getParcelableExtra(ShadowsocksVpnService.EXTRA_CONFIG);
        assertEquals("127.0.0.3", config.host);
        assertEquals(18388, config.remotePort);
        assertEquals(session.config.get("password"), config.password);
        assertEquals("aes-256-gcm", config.method);
        assertEquals(CacheManager.getInstance().getRoute(), config.route);
        assertEquals(CacheManager.getInstance().getProxyAppInfo().apps, config.individual);

        runConnected(started);
        assertEquals(Arrays.asList("state " + Constants.State.CONNECTING, "state " + Constants.State.CONNECTED,
                "connected"), heard);
        assertTrue(helper.isConnected());
        assertEquals(Constants.State.CONNECTED, ShadowsocksVpnService.getState());
        assertEquals(1, ShadowTunBuilder.established());
        assertEquals(Arrays.asList(config.individual.split(",")), ShadowTunBuilder.lastAllowed());
    }

    @Test
    public void disconnectStopsTheVpnAndClosesTheSession() throws Exception {
        ServiceController<ShadowsocksVpnService> vpn = runConnected(startGranted(session()));
        // open is read while connected, so after stopping the server should hold one session
        // fewer.
        int open = server.openVpnSessions();
        assertTrue(tun2socksRunning());
        helper.stop();
        // helper.stop only asks Android to stop the service; Robolectric does not destroy it, so
        // the test does, and clears running so stopVpn does not destroy it twice.
        Intent stopped = shadowOf(activity).getNextStoppedService();
        assertEquals(ShadowsocksVpnService.class.getName(), stopped.getComponent().getClassName());
        vpn.destroy();
        running = null;
        idleUntil(() -> heard.contains("disconnected") && server.openVpnSessions() == open - 1);
        assertFalse(helper.isRunning());
        idleUntil(() -> !tun2socksRunning());
    }

    private static boolean tun2socksRunning() {
        // Searches every process the JVM can see for one whose command line contains the tun2socks
        // program's name; a process whose command line is unavailable counts as no match.
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains("Tun2socksStandIn"));
    }

    @Test
    public void aStartThatFailsIsReportedAsAnError() throws Exception {
        Intent started = startGranted(session());
        int open = server.openVpnSessions();
        SsConfig config = started.getParcelableExtra(ShadowsocksVpnService.EXTRA_CONFIG);
        // Go mode, the default: the engine cannot listen on its SOCKS port when something else holds it.
        try (ServerSocket taken = new ServerSocket(config.localPort, 1, InetAddress.getByName("127.0.0.1"))) {
            running = Robolectric.buildService(ShadowsocksVpnService.class, started).create().startCommand(0, 1);
            idleUntil(() -> heard.contains("state " + Constants.State.ERROR) && server.openVpnSessions() == open - 1);
        }
        assertFalse(helper.isRunning());
        // No tun was established, so the start failed before the tun was built.
        assertEquals(0, ShadowTunBuilder.established());
    }
}
