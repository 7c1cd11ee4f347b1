/*
 * Drives the VPN for the main screen. The constructor registers a receiver for the service's state
 * broadcasts, so release must be called to remove it. onConnectResult keeps the server's answer in
 * last and calls start, which asks for VPN permission through connect, builds an SsConfig with
 * buildConfig and starts ShadowsocksVpnService. The service's states come back through
 * stateReceiver into report. report calls the listener, starts or stops the once-a-second traffic
 * tick and closes the CacheManager session after a failure. pending links connect to
 * onActivityResult while the permission screen is open.
 */
package com.belmemex.mobile.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.entity.LineMode;
import com.brivotra.shadowsocks.entity.RspAppInfo;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspConnect;
import com.brivotra.shadowsocks.entity.conf.ProxyAppInfo;
import com.brivotra.shadowsocks.line.CacheManager;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.tordevio.core.log.LogUtils;

import java.util.Map;

/**
 * The main screen's ConnectionController: runs ShadowsocksVpnService with an SsConfig made from
 * the server's connect result and the selection kept in CacheManager, and passes on the states
 * that the service broadcasts (ACTION_STATE) to the listener.
 */
public class StartSSHelper implements ConnectionController {
    /**
     * Request code of the VPN permission screen.
     */
    public static final int REQUEST_VPN = 10;
    /**
     * The tick period. Rates are bytes per second, so the delta is scaled by 1000 over this value
     * and equals the raw delta at 1000 ms.
     */
    private static final long TRAFFIC_INTERVAL_MS = 1000L;

    private final Activity activity;
    private final ConnectionListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The latest connect answer. start, reconnect and startReviewConnect reuse it without asking
     * the server again.
     */
    private RspConnect last;
    /**
     * Non-null exactly while the permission screen is open and its result has not arrived.
     */
    private CompleteCallback pending;
    /**
     * Guards release so a second call does not unregister again, which would throw
     * IllegalArgumentException.
     */
    private boolean registered;
    /**
     * -1 means no sample yet, so the next tick only records a baseline.
     */
    private long lastTx = -1;
    private long lastRx = -1;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as STOPPED.
            report(intent.getIntExtra(ShadowsocksVpnService.EXTRA_STATE, Constants.State.STOPPED));
        }
    };

    /**
     * ss-local, tun2socks and the Go engine run under this app's uid, so Android counts what the
     * VPN carries (with the app's own requests) as this app's traffic.
     */
    private final Runnable trafficTick = new Runnable() {
        @Override
        public void run() {
            long tx = TrafficStats.getUidTxBytes(Process.myUid());
            long rx = TrafficStats.getUidRxBytes(Process.myUid());
            // TrafficStats returns a negative value when it cannot count. Such a tick and the
            // first tick after a reset report nothing. For example, tx 5,000,000 and then
            // 5,250,000 a tick later gives 250,000 * 1000 / 1000 = 250,000 bytes per second. The
            // delay between ticks is not measured, so a late tick overstates the rate.
            if (tx >= 0 && rx >= 0 && lastTx >= 0) {
                listener.onTrafficUpdate((tx - lastTx) * 1000 / TRAFFIC_INTERVAL_MS,
                        (rx - lastRx) * 1000 / TRAFFIC_INTERVAL_MS);
            }
            lastTx = tx;
            lastRx = rx;
            // Reschedules itself, and runs until stopTraffic removes it from the handler.
            handler.postDelayed(this, TRAFFIC_INTERVAL_MS);
        }
    };

    public StartSSHelper(Activity activity, ConnectionListener listener) {
        this.activity = activity;
        this.listener = listener;
        IntentFilter filter = new IntentFilter(ShadowsocksVpnService.ACTION_STATE);
        // Registered on the application context, so the receiver outlives the activity and keeps
        // calling this helper until release.
        Context app = activity.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later take an export flag. With RECEIVER_NOT_EXPORTED only the app's
            // own broadcasts arrive.
            app.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(stateReceiver, filter);
        }
        registered = true;
    }

    @Override
    public boolean isVpnPermitted() {
        // VpnService.prepare returns null when this app already holds the VPN permission.
        return VpnService.prepare(activity) == null;
    }

    @Override
    public boolean connect(CompleteCallback completeCallback) {
        // Returns true when the callback already ran, and false when it waits for
        // onActivityResult.
        Intent permission = VpnService.prepare(activity);
        if (permission == null) {
            completeCallback.onComplete();
            return true;
        }
        pending = completeCallback;
        activity.startActivityForResult(permission, REQUEST_VPN);
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another code, or with no waiting callback (after stop or release), are
        // ignored.
        CompleteCallback callback = pending;
        if (requestCode != REQUEST_VPN || callback == null) {
            return;
        }
        // Cleared before the callback runs, so a repeated result cannot run it twice.
        pending = null;
        if (resultCode == Activity.RESULT_OK) {
            callback.onComplete();
            return;
        }
        LogUtils.w("vpn permission refused");
        // A refusal fails the attempt, closes the server session that connect opened, and reports
        // STOPPED so the listener also gets onDisconnected.
        listener.onFailed("VPN permission refused");
        CacheManager.getInstance().disconnect();
        report(Constants.State.STOPPED);
    }

    @Override
    public void onConnectResult(RspConnect response) {
        last = response;
        start();
    }

    @Override
    public void start() {
        final RspConnect connect = last;
        // Without a config nothing can be built. ERROR also makes report close the server session.
        if (connect == null || connect.config == null) {
            LogUtils.w("start vpn without a connect result");
            report(Constants.State.ERROR);
            return;
        }
        // The config is built inside the callback, so it happens only once permission is granted,
        // possibly much later. connect is captured then, so a newer last does not change this
        // start.
        connect(new CompleteCallback() {
            @Override
            public void onComplete() {
                SsConfig config;
                // buildConfig throws on an unusable server_port. For example, "8388" parses to
                // 8388, while "" throws NumberFormatException and reports ERROR instead of
                // starting the service.
                try {
                    config = buildConfig(connect);
                } catch (RuntimeException e) {
                    LogUtils.w("connect config unusable => " + e);
                    report(Constants.State.ERROR);
                    return;
                }
                LogUtils.i("start vpn line = " + connect.lineId + " | " + config.host + ":" + config.remotePort);
                // The service reports CONNECTING and then CONNECTED or a failure through the
                // broadcast, not through a return value.
                activity.startService(new Intent(activity, ShadowsocksVpnService.class)
                        .putExtra(ShadowsocksVpnService.EXTRA_CONFIG, config));
            }
        });
    }

    @Override
    public void startReviewConnect() {
        if (last == null) {
            // The cached connect answer is used only when none has been received since this helper
            // was made.
            last = RspBase.getCache(RspConnect.class);
        }
        start();
    }

    @Override
    public void reconnect() {
        // Does nothing when stopped, so a mode or route change while idle only takes effect on the
        // next connect.
        if (isRunning()) {
            start();
        }
    }

    /**
     * The session is closed at once; onDisconnected follows the service's STOPPED, or comes at
     * once when no VPN runs.
     */
    @Override
    public void stop() {
        // A permission result arriving after this point is ignored.
        pending = null;
        CacheManager.getInstance().disconnect();
        // Read before stopService. When the VPN was running, the service's STOPPED broadcast
        // reports the stop. When it was not, no broadcast will come, so STOPPED is reported here.
        boolean running = isRunning();
        activity.stopService(new Intent(activity, ShadowsocksVpnService.class));
        if (!running) {
            report(Constants.State.STOPPED);
        }
    }

    /**
     * A failure state left over from an earlier start is shown as disconnected, not reported again.
     * Nothing is reported while the permission screen is open.
     */
    @Override
    public void restart() {
        if (pending != null) {
            return;
        }
        // The service's state is read directly, so the screen reflects it even if broadcasts were
        // missed while it was away.
        int state = ShadowsocksVpnService.getState();
        if (state == Constants.State.CONNECTING || state == Constants.State.CONNECTED) {
            report(state);
        } else {
            listener.onDisconnected();
        }
    }

    @Override
    public void release() {
        pending = null;
        // The tick is removed first, so no traffic callback reaches the listener after release.
        stopTraffic();
        if (registered) {
            activity.getApplicationContext().unregisterReceiver(stateReceiver);
            registered = false;
        }
    }

    @Override
    public void changeMode(String mode) {
        // The mode must be the exact name of a LineMode constant, as getMode returns; any other
        // name throws IllegalArgumentException. reconnect applies it only while the VPN runs.
        CacheManager.getInstance().setLineMode(LineMode.valueOf(mode));
        reconnect();
    }

    @Override
    public String getMode() {
        return CacheManager.getInstance().getMode().name();
    }

    @Override
    public boolean isRunning() {
        int state = ShadowsocksVpnService.getState();
        return state == Constants.State.CONNECTING || state == Constants.State.CONNECTED;
    }

    @Override
    public boolean isConnected() {
        return ShadowsocksVpnService.getState() == Constants.State.CONNECTED;
    }

    /**
     * After ERROR or DEAD the service has stopped itself, so its server session is closed here.
     */
    private void report(int state) {
        // Every state reaches onStateChanged first; the specific callbacks follow it.
        listener.onStateChanged(state);
        if (state == Constants.State.CONNECTED) {
            // A fresh baseline on each CONNECTED keeps the first rate from covering the time
            // before the connection.
            startTraffic();
            listener.onConnected();
            return;
        }
        // Every state other than CONNECTED, CONNECTING included, stops the traffic tick.
        stopTraffic();
        if (state == Constants.State.STOPPED) {
            listener.onDisconnected();
        } else if (state == Constants.State.ERROR || state == Constants.State.DEAD) {
            CacheManager.getInstance().disconnect();
        }
    }

    private void startTraffic() {
        // Removes any pending tick first, so only one chain of ticks ever runs.
        stopTraffic();
        handler.post(trafficTick);
    }

    private void stopTraffic() {
        handler.removeCallbacks(trafficTick);
        // Reset so a later start begins from a new baseline rather than a delta spanning the gap.
        lastTx = -1;
        lastRx = -1;
    }

    /**
     * The server's config gives server, server_port, password, method and, when it sets them,
     * proto (else the selected mode's), url and username (WebSocket lines); without a usable
     * server_port this throws. CacheManager gives the route and the proxied apps; the
     * bypass-china route uses the full China list (Route_PATH.BYPASS_ALL), any other the default.
     */
    static SsConfig buildConfig(RspConnect connect) {
        Map<String, Object> server = connect.config;
        CacheManager cache = CacheManager.getInstance();
        SsConfig config = new SsConfig();
        LineInfo line = cache.findLine(connect.lineId);
        // The name is set only when the line is still known to CacheManager; otherwise SsConfig
        // keeps its own default.
        if (line != null && line.name != null) {
            config.name = line.name;
        }
        config.host = text(server.get("server"));
        // Parsed through double, because a JSON number may arrive as 8388.0; "8388" and 8388.0
        // both give 8388. A missing port becomes "" and throws.
        config.remotePort = (int) Double.parseDouble(text(server.get("server_port")));
        config.password = text(server.get("password"));
        config.method = text(server.get("method"));
        // the mode the user picked, also when an auto connect reuses the cached session
        config.proto = cache.getModeName();
        // url and username stay null when the server leaves them out, not "", so they can be told
        // apart from empty values.
        config.url = server.get("url") != null ? text(server.get("url")) : null;
        config.username = server.get("username") != null ? text(server.get("username")) : null;
        config.route = cache.getRoute();
        // Example: route BYPASS_CHN gives BYPASS_ALL, and every other route gives BYPASS.
        config.route_path = Constants.Route.BYPASS_CHN.equals(config.route)
                ? Constants.Route_PATH.BYPASS_ALL : Constants.Route_PATH.BYPASS;
        ProxyAppInfo apps = cache.getProxyAppInfo();
        config.proxyApps = apps.isProxyApp;
        config.bypass = apps.bypass;
        // Missing app lists become "", so the service never receives null for them.
        config.individual = apps.apps != null ? apps.apps : "";
        config.directApps = apps.mDirectApps != null ? apps.mDirectApps : "";
        config.isUseGo = RspAppInfo.isUseGo();
        return config;
    }

    private static String text(Object value) {
        // Numbers come out as their own text, for example a Double 8388.0 becomes "8388.0".
        return value != null ? String.valueOf(value) : "";
    }
}
