/*
 * Keeps the user's line choice, proxy mode and route, and the line now connected, in one
 * process-wide instance. On first getInstance the selection is read back as JSON from a global
 * preference, and the methods that change it write it back through saveSelected, so the stored
 * copy follows them. refreshModeAndRoute derives mode and route from the proxy-app setting
 * whenever the stored mode may not stand. setConnectedLine records a connection and disconnect
 * ends it, passing the server call to SessionServer and clearing the cached RspConnect; lines are
 * looked up in RspLine's list.
 */
package com.brivotra.shadowsocks.line;

import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.Constants;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.R;
import com.brivotra.shadowsocks.api.ApiRequests;
import com.brivotra.shadowsocks.available.AvailableManager;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.entity.LineMode;
import com.brivotra.shadowsocks.entity.RspAppInfo;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspConnect;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.entity.SelectedInfo;
import com.brivotra.shadowsocks.entity.conf.ProxyAppInfo;
import com.brivotra.shadowsocks.expplan.ExpPlanManager;
import com.brivotra.shadowsocks.utils.PrefsUtil;

import java.util.List;

public class CacheManager {
    /**
     * Id for the automatic choice; isAutoId compares against it, and selectLine falls back to it
     * for unknown ids.
     */
    public static final int AUTO_LINE_ID = -1;
    public static final String KEY_SELECT_INFO = "key_select_info";
    private static volatile CacheManager instance;
    public final LineInfo autoLine = new LineInfo(AUTO_LINE_ID, ResourceUtils.getString(R.string.auto_select));
    /**
     * Line, mode, route, proxy-app settings and auto flag, persisted as JSON under
     * KEY_SELECT_INFO.
     */
    private SelectedInfo selected;
    /**
     * Set or cleared by setConnected, set by setConnectedLine, and cleared by disconnect only when
     * a line was connected.
     */
    private boolean connected;
    /**
     * - 只有连接成功后，这个才会有值，否则可能会为null！
     */
    private LineInfo connectedLine;

    private CacheManager() {
        // When the stored value yields null, resetSelected builds an automatic selection and saves
        // it.
        selected = JsonUtils.fromJson((String) PrefsUtil.getGlobal(CacheManager.KEY_SELECT_INFO, ""), SelectedInfo.class);
        if (selected == null)
            resetSelected();
        else {
            // A restored selection still gets mode and route recomputed, since a saved MEDIA mode
            // holds only while RspAppInfo.isUseGo() is true.
            refreshModeAndRoute();
            LogUtils.i("selectedInfo = > " + selected);
        }
    }

    private void resetSelected() {
        if (selected == null)
            selected = new SelectedInfo();
        selected.lineInfo = autoLine;
        if (selected.proxyAppInfo == null) {
            selected.proxyAppInfo = PrefsUtil.getProxyApps(BaseApp.getAppContext());
        }
        // Must follow the proxyAppInfo load above, as it reads proxyAppInfo.isProxyApp.
        refreshModeAndRoute();
        selected.isAuto = true;
        saveSelected();
    }

    public static CacheManager getInstance() {
        // Double-checked locking; the volatile field keeps other threads from seeing a half-built
        // instance.
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    private String resolveProxyRoute() {
        // App mode routes through AI_PROXY only when the experiment plan supports app VPN,
        // otherwise through BYPASS_CHN.
        if (ExpPlanManager.getInstance().isSupportAppVpn())
            return Constants.Route.AI_PROXY;
        return Constants.Route.BYPASS_CHN;
    }

    private void saveSelected() {
        PrefsUtil.putGlobal(KEY_SELECT_INFO, JsonUtils.toJson(selected));
    }

    /**
     * MEDIA survives only while RspAppInfo.isUseGo(), and BYPASS_CHN always. Any other case
     * recomputes the values from isProxyApp: APP with an app-VPN-dependent route, or GLOBAL with
     * route ALL.
     */
    private void refreshModeAndRoute() {
        // Example: a stored MEDIA with isUseGo() now false and isProxyApp false enters the branch
        // and becomes GLOBAL with route ALL, while a stored BYPASS_CHN is left as it is.
        if ((selected.mode != LineMode.MEDIA || !RspAppInfo.isUseGo())
                && selected.mode != LineMode.BYPASS_CHN) {
            selected.mode = selected.proxyAppInfo.isProxyApp ? LineMode.APP : LineMode.GLOBAL;
            selected.route = selected.proxyAppInfo.isProxyApp ? resolveProxyRoute() : Constants.Route.ALL;
        }
    }

    public void disconnect() {
        disconnect(null);
    }

    public LineInfo getConnectedLine() {
        return connectedLine;
    }

    public String getModeName() {
        String name = selected.mode.toString();
        // Only MEDIA while isUseGo() yields SSW, every other case SS; isGoMode tests for that
        // exact string.
        if (LineMode.MEDIA.toString().equalsIgnoreCase(name) && RspAppInfo.isUseGo()) {
            return "SSW";
        }
        return "SS";
    }

    public LineMode getMode() {
        return selected.mode;
    }

    public List<LineInfo> getLines() {
        return RspLine.getLines();
    }

    public ProxyAppInfo getProxyAppInfo() {
        return selected.proxyAppInfo;
    }

    public String getRoute() {
        return selected.route;
    }

    public LineInfo getSelectedLine() {
        if (isAuto()) {
            // Once connected, selected.lineInfo holds the line setConnectedLine stored, so the
            // real line is returned rather than autoLine.
            if (connected) {
                return selected.lineInfo;
            } else {
                return autoLine;
            }
        }
        return selected.lineInfo;
    }

    public boolean isAuto() {
        return selected.isAuto;
    }

    public boolean hasConnection() {
        // True if a line was recorded, or if setConnected(true) was called without one.
        return connectedLine != null || connected;
    }

    public boolean isGoMode() {
        return "SSW".equals(getModeName());
    }

    public void resetToAuto() {
        resetSelected();
        PrefsUtil.putGlobal("ping_time", 0L);
    }

    public void disconnect(final ApiRequests.ResultCallback<RspBase> callback) {
        // With no connected line the callback gets success with null at once, and the connected
        // flag is left as it is.
        if (connectedLine == null) {
            RspBase.clear(RspConnect.class);
            LogUtils.i("disconnect connectedLine null");
            if (callback != null)
                callback.onSuccess(null);
            return;
        }
        LogUtils.i("disconnectSession");
        // Runs before connectedLine is cleared, because SessionServer reads the line's id and
        // session.
        SessionServer.getInstance().disconnectSession(connectedLine, callback);
        RspBase.clear(RspConnect.class);
        connectedLine = null;
        connected = false;
    }

    public void selectLine(int lineId) {
        if (isAutoId(lineId)) {
            selected.lineInfo = autoLine;
        } else {
            selected.lineInfo = findLine(lineId);
            if (selected.lineInfo == null) {
                LogUtils.i("setSelectedLine id = > " + lineId + " but getLine is Null");
                selected.lineInfo = autoLine;
                lineId = AUTO_LINE_ID;
            }
        }
        LogUtils.i("setSelectedLine id = > " + lineId + " | getLine = > " + selected.lineInfo);
        selected.isAuto = isAutoId(lineId);
        saveSelected();
    }

    public void setConnectedLine(int lineId, String session) {
        LogUtils.i("setConnectedLine lineId = " + lineId);
        // Availability checks are stopped before the connection is recorded, even when the id is
        // not found.
        AvailableManager.getInstance().stopAll();
        LineInfo lineInfo = findLine(lineId);
        // An unknown id changes nothing here, so connected keeps its earlier value.
        if (lineInfo != null) {
            connectedLine = lineInfo;
            // The session is written onto the object that also becomes selected.lineInfo, so
            // saveSelected persists it with the selection.
            connectedLine.session = session;
            connected = true;
            selected.lineInfo = lineInfo;
            saveSelected();
        }
    }

    public LineInfo findLine(int lineId) {
        // Linear scan of RspLine's list; the first matching id wins and null means not found.
        for (LineInfo availableLine : getLines()) {
            if (availableLine.id == lineId)
                return availableLine;
        }
        return null;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setLineMode(LineMode mode) {
        LogUtils.i("setLineMode mode = > " + mode);
        // Each mode sets isProxyApp, clears bypass and picks a route; APP uses AI_PROXY directly,
        // without the app-VPN check of resolveProxyRoute, and MEDIA also forces the automatic
        // line.
        switch (mode) {
            case APP:
                selected.proxyAppInfo.isProxyApp = true;
                selected.proxyAppInfo.bypass = false;
                selected.route = Constants.Route.AI_PROXY;
                break;
            case GLOBAL:
                selected.proxyAppInfo.isProxyApp = false;
                selected.proxyAppInfo.bypass = false;
                selected.route = Constants.Route.ALL;
                break;
            case MEDIA:
                selected.proxyAppInfo.isProxyApp = false;
                selected.proxyAppInfo.bypass = false;
                selected.route = Constants.Route.ALL;
                selected.isAuto = true;
                selected.lineInfo = autoLine;
                break;
            case BYPASS_CHN:
                selected.proxyAppInfo.isProxyApp = false;
                selected.proxyAppInfo.bypass = false;
                selected.route = Constants.Route.BYPASS_CHN;
                break;
        }
        selected.mode = mode;
        saveSelected();
    }

    public void setProxyApp(ProxyAppInfo info) {
        LogUtils.i("setProxyApp info = > ");
        // Replaces the whole settings object; mode and route are not recomputed here.
        selected.proxyAppInfo = info;
        saveSelected();
    }

    public boolean isAutoId(int lineId) {
        return lineId == AUTO_LINE_ID;
    }
}
