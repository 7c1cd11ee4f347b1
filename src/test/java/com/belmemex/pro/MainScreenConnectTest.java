/*
 * Taps the connect button of a logged-in main screen and plays the host's part in running the VPN
 * service. runStartedVpn takes the service intent the main screen started, installs the packages
 * named in its config's app list, and creates and starts the service. disconnect taps again,
 * destroys the service once the button reports DISCONNECTING, and waits for NORMAL. The vpn field
 * carries the running service between these calls and into the @After hook, which destroys
 * whatever a test left running.
 */
package com.belmemex.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.ConnectButton;
import com.belmemex.pro.activity.ProMainActivity;
import com.brivotra.shadowsocks.entity.RspAppInfo;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.device.ShadowTunBuilder;
import com.tordevio.core.entity.MacInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The connect button as a user taps it; the host (Android) runs the VPN service the app starts.
 */
public class MainScreenConnectTest extends AppTest {
    /**
     * Set by runStartedVpn and cleared by disconnect, so a non-null value at teardown means a test
     * left the service running.
     */
    private ServiceController<ShadowsocksVpnService> vpn;

    @After
    public void stopVpn() throws InterruptedException {
        if (vpn != null) {
            vpn.destroy();
        }
        // the app info that the other tests have
        server.setUseGo(true);
        // Refetches app info so the app's cached copy matches the restored server setting.
        call(ApiRequests::fetchAppInfo);
    }

    @Test
    public void theButtonConnectsAndASecondTapDisconnects() throws Exception {
        ShadowTunBuilder.reset();
        // A null prepare result means permission is already granted, so the tap goes straight to
        // starting the service.
        ShadowVpnService.setPrepareResult(null);
        server.grantPaidTime(server.createAccount("tap@mail.invalid", "86", "13200003333", "secret5"), 86_400_000L);
        ProMainActivity main = logIn("tap@mail.invalid", "secret5");
        ConnectButton button = main.findViewById(R.id.btn_connect);
        button.performClick();
        runStartedVpn(main);
        idleUntil(() -> button.getState() == ConnectButton.State.CONNECTED);
        assertEquals(main.getString(R.string.txt_disconnect), button.getText().toString());
        // the good connect counts toward the review prompt, and its report reaches the log service
        assertTrue(((String) PrefsUtil.getValue(app, "GpReviewModel", "")).contains("\"success\":true"));
        // Polls the stub log service until some client_connect_log group's first entry is this
        // device's, with linkStatus "1" and an action path through connect-success to connect-on.
        idleUntil(() -> server.logGroups("client_connect_log").stream().map(g -> g.getAsJsonArray("logs").get(0).getAsJsonObject())
                .anyMatch(l -> MacInfo.getInstance().mac.equals(l.get("mac").getAsString()) && "1".equals(l.get("linkStatus").getAsString())
                        && l.get("actionPath").getAsString().contains("->connect-success->connect-on")));

        disconnect(button);
    }

    /**
     * With app_info's use_go off the VPN runs its child processes (stubs/bin). What goes through the
     * SOCKS port counts in the traffic totals, which the next connect reports to the log service.
     */
    @Test
    public void withoutTheGoEngineTheChildProcessesRunAndTheirTrafficIsReported() throws Exception {
        ShadowTunBuilder.reset();
        ShadowVpnService.setPrepareResult(null);
        // The server turns use_go off, and the cached app info is cleared so the login below
        // fetches the new value; the wait after login ensures it has arrived before the tap.
        server.setUseGo(false);
        RspBase.clear(RspAppInfo.class);
        server.grantPaidTime(server.createAccount("proc@mail.invalid", "86", "13200004444", "secret6"), 86_400_000L);
        ProMainActivity main = logIn("proc@mail.invalid", "secret6");
        idleUntil(() -> RspBase.getCache(RspAppInfo.class) != null);
        ConnectButton button = main.findViewById(R.id.btn_connect);
        button.performClick();
        SsConfig config = runStartedVpn(main);
        // TrafficMonitor takes its first sample 10 s after the start
        long sampled = System.currentTimeMillis() + 12_000;
        idleUntil(() -> button.getState() == ConnectButton.State.CONNECTED);
        assertFalse(config.isUseGo);
        String exe = Constants.Path.EXE + "/";
        // Child processes are the descendants whose command line runs from the executable
        // directory; the ping tool is excluded, leaving four.
        List<ProcessHandle> children = ProcessHandle.current().descendants().filter(p -> {
            String cmd = p.info().commandLine().orElse("");
            return cmd.contains(exe) && !cmd.contains(exe + "ping");
        }).collect(Collectors.toList());
        assertEquals(4, children.size());
        try (Socket socks = new Socket(InetAddress.getLoopbackAddress(), config.localPort)) {
            // 2 << 20 is 2,097,152 bytes (2 MiB), which the later report shows as an upload total
            // of "2.0" with "0.0" downloaded.
            socks.getOutputStream().write(new byte[2 << 20]);
        }
        idleUntil(() -> System.currentTimeMillis() > sampled);
        disconnect(button);
        // Disconnecting must end every child process, not only the service.
        idleUntil(() -> children.stream().noneMatch(ProcessHandle::isAlive));

        button.performClick();
        runStartedVpn(main);
        // The totals of the finished session arrive with this second connect, tagged with the
        // first session's server address.
        idleUntil(() -> server.logGroups("client_bandwidth").stream().map(g -> g.getAsJsonArray("logs").get(0).getAsJsonObject())
                .anyMatch(l -> "2.0".equals(l.get("uploadTotal").getAsString()) && "0.0".equals(l.get("downloadTotal").getAsString())
                        && config.host.equals(l.get("serverIP").getAsString())));
        idleUntil(() -> button.getState() == ConnectButton.State.CONNECTED);
        disconnect(button);
    }

    /**
     * Android runs the VPN service that the main screen started; the device has the apps that the
     * line's app list sends through it.
     */
    private SsConfig runStartedVpn(ProMainActivity main) throws InterruptedException {
        Intent[] started = new Intent[1];
        // A one-element array lets the polled lambda keep the first service intent it pops instead
        // of popping further ones.
        idleUntil(() -> (started[0] = started[0] != null ? started[0] : shadowOf(main).getNextStartedService()) != null);
        SsConfig config = started[0].getParcelableExtra(ShadowsocksVpnService.EXTRA_CONFIG);
        // The app list is split on runs of commas and whitespace. An empty list splits to a single
        // empty name, which is skipped; for example "a, b" yields "a" and "b".
        for (String name : config.individual.split("[\\s,]+")) {
            if (!name.isEmpty()) {
                PackageInfo info = new PackageInfo();
                info.packageName = name;
                shadowOf(app.getPackageManager()).installPackage(info);
            }
        }
        // Flags 0 and start id 1, as the first start of a service would receive.
        vpn = Robolectric.buildService(ShadowsocksVpnService.class, started[0]).create().startCommand(0, 1);
        return config;
    }

    private void disconnect(ConnectButton button) throws InterruptedException {
        button.performClick();
        // The service is destroyed only after the app has asked for the stop, so the button passes
        // through DISCONNECTING before NORMAL.
        idleUntil(() -> button.getState() == ConnectButton.State.DISCONNECTING);
        // Android stops the service the app asked to stop
        vpn.destroy();
        vpn = null;
        idleUntil(() -> button.getState() == ConnectButton.State.NORMAL);
    }
}
