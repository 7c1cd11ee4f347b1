package com.belmemex.mobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The connect job as the main screen drives it: a session from the replacement server, the VPN
 * permission, ShadowsocksVpnService, and the service's states back to the listener.
 */
public class StartSSHelperTest extends ServerTest {
    private static int accounts;

    private final List<String> heard = new ArrayList<>();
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

    @Before
    public void setUpVpn() {
        FobSs.init(RuntimeEnvironment.getApplication(), null, null);
        Constants.Path.EXE = new File("stubs/bin").getAbsolutePath();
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
        CacheManager.getInstance().disconnect();
        idleUntil(() -> server.openVpnSessions() == openAtStart);
    }

    /**
     * A paid account's session on line 12, as toConnect gets it.
     */
    private RspConnect session() throws Exception {
        String email = "vpn" + (++accounts) + "@mail.invalid";
        server.grantPaidTime(server.createAccount(email, "86", "1550000" + (1000 + accounts), "secret9"), 3600_000L);
        ServerTest.<RspMisInfo>call(cb -> ApiRequests.accountLoginAndRefreshMisInfo(email, "secret9", cb));
        return ServerTest.<RspConnect>call(cb -> ApiRequests.clickConnect(12, cb)).value;
    }

    private Intent startGranted(RspConnect session) {
        ShadowVpnService.setPrepareResult(null);
        helper.onConnectResult(session);
        return shadowOf(activity).getNextStartedService();
    }

    /**
     * Android creates the started service; then the service is told CONNECTING and CONNECTED as
     * ShadowsocksVpnThread tells it once tun2socks holds the tun, which needs a device.
     */
    private ServiceController<ShadowsocksVpnService> runConnected(Intent started) throws Exception {
        ServiceController<ShadowsocksVpnService> vpn = Robolectric.buildService(ShadowsocksVpnService.class, started).create();
        vpn.get().changeState(Constants.State.CONNECTING);
        vpn.get().changeState(Constants.State.CONNECTED);
        idleUntil(() -> heard.contains("connected"));
        return vpn;
    }

    @Test
    public void connectAsksForTheVpnThenStartsItWithTheServersConfig() throws Exception {
        RspConnect session = session();
        helper.onConnectResult(session);
        assertEquals(10, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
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
        assertEquals(Arrays.asList("state 1", "state 2", "connected"), heard);
        assertTrue(helper.isConnected());
    }

    @Test
    public void disconnectStopsTheVpnAndClosesTheSession() throws Exception {
        ServiceController<ShadowsocksVpnService> vpn = runConnected(startGranted(session()));
        int open = server.openVpnSessions();
        helper.stop();
        Intent stopped = shadowOf(activity).getNextStoppedService();
        assertEquals(ShadowsocksVpnService.class.getName(), stopped.getComponent().getClassName());
        vpn.destroy();
        idleUntil(() -> heard.contains("disconnected") && server.openVpnSessions() == open - 1);
        assertFalse(helper.isRunning());
    }

    @Test
    public void aStartThatFailsIsReportedAsAnError() throws Exception {
        Intent started = startGranted(session());
        int open = server.openVpnSessions();
        // Go mode, the default: the engine cannot start (stubs/java/export has no Go engine).
        Robolectric.buildService(ShadowsocksVpnService.class, started).create().startCommand(0, 1);
        idleUntil(() -> heard.contains("state " + Constants.State.ERROR) && server.openVpnSessions() == open - 1);
        assertFalse(helper.isRunning());
    }
}
