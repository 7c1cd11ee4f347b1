package com.belmemex.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.belmemex.mobile.R;
import com.belmemex.mobile.widget.ConnectButton;
import com.belmemex.pro.activity.ProMainActivity;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.device.ShadowTunBuilder;
import com.tordevio.core.entity.MacInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The connect button as a user taps it; the host (Android) runs the VPN service the app starts.
 */
public class MainScreenConnectTest extends AppTest {
    private ServiceController<ShadowsocksVpnService> vpn;

    @After
    public void stopVpn() {
        if (vpn != null) {
            vpn.destroy();
        }
    }

    @Test
    public void theButtonConnectsAndASecondTapDisconnects() throws Exception {
        ShadowTunBuilder.reset();
        ShadowVpnService.setPrepareResult(null);
        server.grantPaidTime(server.createAccount("tap@mail.invalid", "86", "13200003333", "secret5"), 86_400_000L);
        ProMainActivity main = logIn("tap@mail.invalid", "secret5");
        ConnectButton button = main.findViewById(R.id.btn_connect);
        button.performClick();
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = started[0] != null ? started[0] : shadowOf(main).getNextStartedService()) != null);
        SsConfig config = started[0].getParcelableExtra(ShadowsocksVpnService.EXTRA_CONFIG);
        for (String app : config.individual.split("[\\s,]+")) {
            if (!app.isEmpty()) {
                PackageInfo info = new PackageInfo();
                info.packageName = app;
                shadowOf(app().getPackageManager()).installPackage(info);
            }
        }
        vpn = Robolectric.buildService(ShadowsocksVpnService.class, started[0]).create().startCommand(0, 1);
        idleUntil(() -> button.getState() == ConnectButton.State.CONNECTED);
        assertEquals(main.getString(R.string.txt_disconnect), button.getText().toString());
        // the good connect counts toward the review prompt, and its report reaches the log service
        assertTrue(((String) PrefsUtil.getValue(app, "GpReviewModel", "")).contains("\"success\":true"));
        idleUntil(() -> server.logGroups("client_connect_log").stream().map(g -> g.getAsJsonArray("logs").get(0).getAsJsonObject())
                .anyMatch(l -> MacInfo.getInstance().mac.equals(l.get("mac").getAsString()) && "1".equals(l.get("linkStatus").getAsString())
                        && l.get("actionPath").getAsString().contains("->connect-success->connect-on")));

        button.performClick();
        idleUntil(() -> button.getState() == ConnectButton.State.DISCONNECTING);
        // Android stops the service the app asked to stop
        vpn.destroy();
        vpn = null;
        idleUntil(() -> button.getState() == ConnectButton.State.NORMAL);
    }

    private android.app.Application app() {
        return app;
    }
}
