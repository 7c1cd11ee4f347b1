/*
 * Runs the VPN as an Android VpnService. onStartCommand tears down any previous run with
 * stopRunner and starts a new one with startRunner. SsOperator and the helper threads report back
 * through changeState, the SsCallback method, which may be called from other threads and is
 * therefore synchronized. The static state is the one value shared with the rest of the process,
 * read through getState and broadcast on each change. The other fields belong to the current run
 * and are cleared by stopRunner.
 */
package com.dralarex.shadowsocks;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.brivotra.shadowsocks.traffic.TrafficMonitor;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.log.SsLog;
import com.dralarex.shadowsocks.operator.SsCallback;
import com.dralarex.shadowsocks.operator.SsOperator;
import com.dralarex.shadowsocks.trafficstats.TrafficStatsThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The VPN. Each start, with an SsConfig in EXTRA_CONFIG, replaces the running VPN: SsOperator
 * starts the proxy, then the tun interface is set up, SsOperator starts tun2socks on it and
 * ShadowsocksVpnThread hands the tun over, which reports CONNECTED. The caller must have had
 * VpnService.prepare granted. Stopping the service, by stopService or by the system revoking the
 * VPN, takes it all down; so does an ERROR or DEAD state.
 * <p>
 * The app's own package never goes through the tun, so the proxy's sockets, and the app's own
 * requests, go out directly.
 */
public class ShadowsocksVpnService extends VpnService implements SsCallback {
    /**
     * Must carry a Parcelable SsConfig; without it the start ends in ERROR.
     */
    public static final String EXTRA_CONFIG = "com.dralarex.shadowsocks.CONFIG";
    /**
     * Broadcast to the app's own package on each state change, with the state in EXTRA_STATE.
     */
    public static final String ACTION_STATE = "com.dralarex.shadowsocks.STATE";
    public static final String EXTRA_STATE = "state";

    /**
     * Static and volatile, so getState sees the latest value from any thread, and the value
     * outlives the service instance; only changeState writes it.
     */
    private static volatile int state = Constants.State.STOPPED;

    /**
     * Whether startRunner ran since the last stopRunner.
     */
    private boolean running;
    private ParcelFileDescriptor tun;
    private ShadowsocksVpnThread vpnThread;
    private TrafficMonitor trafficMonitor;
    private TrafficStatsThread trafficStatsThread;

    /**
     * The latest state, one of Constants.State, of the service in this process.
     */
    public static int getState() {
        return state;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The previous run is torn down before the new state is set, so its processes are gone
        // before new ones start.
        stopRunner();
        // CONNECTING is set before the config check, so the CONNECTED that the VPN thread reports
        // later is accepted.
        changeState(Constants.State.CONNECTING);
        // A null intent is treated like one without the config.
        SsConfig config = intent != null ? intent.getParcelableExtra(EXTRA_CONFIG) : null;
        if (config == null) {
            SsLog.e("ShadowsocksVpnService started without " + EXTRA_CONFIG);
            // ERROR also stops the service, so listeners then get STOPPED from onDestroy.
            changeState(Constants.State.ERROR);
            return START_NOT_STICKY;
        }
        try {
            startRunner(config);
        } catch (RuntimeException e) {
            SsLog.e("start vpn failed => " + e);
            changeState(Constants.State.ERROR);
        }
        // Not sticky, so the system does not recreate the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopRunner();
        // STOPPED is always reported last, even after ERROR or DEAD.
        changeState(Constants.State.STOPPED);
        super.onDestroy();
    }

    /**
     * ERROR and DEAD also stop the service. CONNECTED counts only while CONNECTING, so a late
     * report does not cover a failure.
     */
    @Override
    public synchronized void changeState(int newState) {
        // For example, a CONNECTED that arrives after an ERROR is dropped, and the state stays
        // ERROR.
        if (newState == Constants.State.CONNECTED && state != Constants.State.CONNECTING) {
            return;
        }
        state = newState;
        SsLog.i("vpn state = " + newState);
        // Limited to this app's package, so other apps don't receive state changes.
        sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()).putExtra(EXTRA_STATE, newState));
        if (newState == Constants.State.ERROR || newState == Constants.State.DEAD) {
            // stopSelf leads to onDestroy, which runs stopRunner.
            stopSelf();
        }
    }

    /**
     * Each step that fails reports ERROR or DEAD itself, so the state is checked before the next
     * one. The proxy starts before the tun, which would otherwise route traffic to nothing. Go mode
     * starts no pdnsd, so its DNS must go through the UDP relay, and nothing reports traffic
     * totals, so the traffic threads run only with the child processes.
     */
    private void startRunner(SsConfig config) {
        // Set before anything starts, so a failure partway through is still cleaned up by
        // stopRunner.
        running = true;
        if (Boolean.TRUE.equals(config.isUseGo)) {
            // Changes only this copy of the config, the one read from the intent.
            config.udpdns = true;
        } else {
            // The monitor is started before the stats thread that is given it.
            trafficMonitor = new TrafficMonitor();
            trafficMonitor.setServerIp(config.host);
            trafficMonitor.setRecording(true);
            trafficMonitor.start();
            trafficStatsThread = new TrafficStatsThread(trafficMonitor);
            trafficStatsThread.start();
        }
        SsOperator operator = SsOperator.get();
        operator.init(this, config);
        operator.start(this);
        // For example, if the proxy reports ERROR during start, the tun is never built.
        if (state != Constants.State.CONNECTING) {
            return;
        }
        tun = establish(config);
        if (tun == null) {
            changeState(Constants.State.ERROR);
            return;
        }
        // tun2socks gets the raw descriptor number, while the ParcelFileDescriptor still owns it
        // and closes it in stopRunner.
        operator.startTun2Sock(tun.getFd(), this);
        // A failing tun2socks likewise stops the run here, before the VPN thread starts.
        if (state != Constants.State.CONNECTING) {
            return;
        }
        // The thread is handed the tun and this service as its callback.
        vpnThread = new ShadowsocksVpnThread(tun.getFileDescriptor(), this);
        vpnThread.start();
    }

    private void stopRunner() {
        // Makes a call with nothing started, as on the first start, a no-op.
        if (!running) {
            return;
        }
        running = false;
        // Teardown order: VPN thread, then child processes, then traffic threads, and the tun
        // last.
        if (vpnThread != null) {
            vpnThread.stopThread();
            vpnThread = null;
        }
        SsOperator.get().killProcess();
        if (trafficStatsThread != null) {
            trafficStatsThread.stopThread();
            trafficStatsThread = null;
        }
        if (trafficMonitor != null) {
            // Cleared first so that the monitor's loop ends; stopping the recording saves it.
            trafficMonitor.setRunning(false);
            trafficMonitor.setRecording(false);
            trafficMonitor = null;
        }
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                // A failed close is only logged; the field is still cleared, so the next start
                // builds a new interface.
                SsLog.w("close tun => " + e);
            }
            tun = null;
        }
    }

    /**
     * Returns null, after logging why, when the interface cannot be set up.
     */
    private ParcelFileDescriptor establish(SsConfig config) {
        try {
            Builder builder = new Builder()
                    .setSession(config.name)
                    .setMtu(Constants.Default.VPN_MTU)
                    .addAddress(address(String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "1")), 24)
                    .addRoute(address("0.0.0.0"), 0)
                    .addDnsServer(address(Constants.Default.REMOTE_DNS));
            if (Boolean.TRUE.equals(config.ipv6)) {
                // Only with ipv6 on: fdfe:dcba:9876::1/126 and a route for all IPv6 traffic.
                builder.addAddress(address(String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN6, "1")), 126);
                builder.addRoute(address("::"), 0);
            }
            // A false here makes startRunner report ERROR.
            if (!applyApps(builder, config)) {
                return null;
            }
            // VpnService's establish returns null when the app is not prepared for VPN.
            ParcelFileDescriptor fd = builder.establish();
            if (fd == null) {
                SsLog.e("establish returned null: the VPN is not prepared");
            }
            return fd;
        } catch (RuntimeException e) {
            SsLog.e("establish failed => " + e);
            return null;
        }
    }

    /**
     * For the Builder's InetAddress calls: its String calls parse with an Android-only InetAddress
     * method, which the JVM under Robolectric lacks. A literal needs no lookup.
     */
    private static InetAddress address(String literal) {
        try {
            return InetAddress.getByName(literal);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(literal, e);
        }
    }

    /**
     * individual and directApps are package names separated by new lines, commas or spaces.
     * proxyApps without bypass sends only the installed apps of individual through the tun, and
     * fails when there is none, since an empty list would send every app, this one included.
     * Otherwise every app goes through it except this one, the directApps and, with proxyApps and
     * bypass, the apps of individual.
     */
    private boolean applyApps(Builder builder, SsConfig config) {
        String self = getPackageName();
        boolean proxyApps = Boolean.TRUE.equals(config.proxyApps);
        // A Builder throws UnsupportedOperationException when allowed and disallowed apps are
        // mixed, so the two branches are exclusive.
        if (proxyApps && !Boolean.TRUE.equals(config.bypass)) {
            int allowed = 0;
            for (String app : splitApps(config.individual)) {
                // This app is never allowed into the tun, and a missing package doesn't count. For
                // example, individual "a.b, c.d" with c.d not installed gives allowed 1 and
                // succeeds.
                if (!app.equals(self) && addApp(builder, app, true)) {
                    allowed++;
                }
            }
            if (allowed == 0) {
                SsLog.e("proxy apps but none of them is installed: " + config.individual);
                return false;
            }
            return true;
        }
        List<String> direct = splitApps(config.directApps);
        if (proxyApps) {
            // With bypass, the individual apps join the direct ones.
            direct.addAll(splitApps(config.individual));
        }
        // This app is disallowed first; its own package is installed, so the result is ignored.
        addApp(builder, self, false);
        for (String app : direct) {
            // Skipped here, since it was already added above.
            if (!app.equals(self)) {
                addApp(builder, app, false);
            }
        }
        return true;
    }

    /**
     * Returns false, after logging, when the app is not installed.
     */
    private static boolean addApp(Builder builder, String app, boolean allow) {
        try {
            if (allow) {
                // The Builder throws NameNotFoundException for a package that isn't installed.
                builder.addAllowedApplication(app);
            } else {
                builder.addDisallowedApplication(app);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            SsLog.w("app not installed: " + app);
            return false;
        }
    }

    private static List<String> splitApps(String apps) {
        List<String> list = new ArrayList<>();
        if (apps != null) {
            // Splits on runs of whitespace and commas, so "a.b, c.d e.f" gives a.b, c.d and e.f. A
            // leading separator yields an empty first piece, which is dropped.
            for (String app : apps.split("[\\s,]+")) {
                if (!app.isEmpty()) {
                    list.add(app);
                }
            }
        }
        // Always a new mutable list, empty for null, so applyApps can add to it.
        return list;
    }
}
