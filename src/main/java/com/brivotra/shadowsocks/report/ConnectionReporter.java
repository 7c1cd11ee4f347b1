/*
 * Records one connection attempt in a static key/value map and sends it with
 * SlsLogReporter.reportConnectLog. start() clears the map, resets the timers, sets running and
 * fills in device and user fields. Each later step appends its name to actionBuffer, giving a path
 * such as "start->login->connect-on", and stores the milliseconds since the previous step. flush()
 * adds duration, actionPath, fresh user info, linkStatus and retryCount, sends the map and clears
 * running. After that, most report and setter methods return early until the next start(). All
 * state except duration is static, so it is shared across the singleton and any other instance.
 */
package com.brivotra.shadowsocks.report;

import android.text.TextUtils;

import com.tordevio.core.utils.PackageUtils;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.DeviceUtils;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.api.ApiConfig;
import com.brivotra.shadowsocks.available.AvailableManager;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspIp;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.expplan.ExpPlanManager;
import com.brivotra.shadowsocks.utils.DeviceIdUtils;
import com.brivotra.shadowsocks.utils.ScreenUtils;
import com.brivotra.shadowsocks.utils.TimeUtils;
import com.brivotra.shadowsocks.utils.VipUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionReporter {

    /**
     * Public static map shared by every caller. setConnectMode, setLineId, setStrategy and
     * fillLineInfo write to it even when no session is running, so values set before start() are
     * wiped by its clear.
     */
    public static Map<String, String> params = new HashMap<>();
    private static ConnectionReporter instance;
    /**
     * startTime marks start() and is used for duration. lastTime marks the most recent action, so
     * each step's value is the gap since the step before it.
     */
    private static long startTime = 0;
    private static long lastTime = 0;
    private static boolean running = false;
    /**
     * start() resets mode to 0, and flush() sends its current value as retryCount.
     */
    private static int mode = 0;

    /**
     * Created by start(). addAction is only reached behind a running check, and start() sets
     * running after creating the buffer, so the buffer is non-null there.
     */
    private static StringBuffer actionBuffer;

    /**
     * Set by reportConnectOn, as milliseconds since start(), and cleared by start(). flush() sends
     * whatever value it holds.
     */
    long duration;

    /**
     * Appends "->action" to the path, stores the value under the action's name and moves lastTime
     * to now, so the next step's gap is measured from here. A repeated action appears twice in the
     * path but keeps only its latest value in params.
     */
    private void addAction(String action, String paramValue) {
        actionBuffer.append("->");
        actionBuffer.append(action);
        params.put(action, paramValue);
        resetLastTime();
    }

    public static void setMode(int mode) {
        ConnectionReporter.mode = mode;
    }

    /**
     * Milliseconds since the previous action as a string; for example, lastTime 1000 and now 1350
     * give "350".
     */
    private String getElapsed() {
        return String.valueOf(TimeUtils.getCurrentTime() - lastTime);
    }

    public static int getMode() {
        return mode;
    }

    public static ConnectionReporter getInstance() {
        if (instance == null) {
            synchronized (ConnectionReporter.class) {
                if (instance == null) {
                    instance = new ConnectionReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Runs fillUserInfo first and then adds app, device, network, locale, screen and id fields.
     * deviceName and deviceCode are added only when ExpPlanManager returns non-empty values.
     */
    private void fillDeviceInfo() {
        fillUserInfo();
        params.put("appVersion", PackageUtils.getAppVersionName(BaseApp.getAppContext()));
        params.put("versionCode", String.valueOf(PackageUtils.getAppVersionCode(BaseApp.getAppContext())));
        params.put("device", ApiConfig.platform);
        params.put("model", DeviceUtils.getModel());
        if (!TextUtils.isEmpty(ExpPlanManager.getInstance().getDeviceName()))
            params.put("deviceName", ExpPlanManager.getInstance().getDeviceName());
        if (!TextUtils.isEmpty(ExpPlanManager.getInstance().getDeviceId()))
            params.put("deviceCode", ExpPlanManager.getInstance().getDeviceId());
        params.put("hardWare", DeviceUtils.getHardware());
        params.put("oSBrand", DeviceUtils.getBrand());
        params.put("osVersion", DeviceUtils.getOsVersion());
        params.put("network", DeviceUtils.getNetworkType(BaseApp.getAppContext()));
        params.put("mac", MacInfo.getInstance().mac);
        params.put("channel", BaseApp.channel);
        params.put("language", DeviceUtils.getLanguage());
        params.put("region", RspIp.getIpRegion());
        String screen = ScreenUtils.getScreenWidth(BaseApp.getAppContext()) + "x" + ScreenUtils.getScreenHeight(BaseApp.getAppContext());
        params.put("screen", screen);
        params.put("uuid", DeviceIdUtils.getDeviceId(BaseApp.getAppContext()));
        params.put("bundleId", DeviceUtils.getBundleId());
    }

    /**
     * Stores at most the first five cached lines as a list string: seven lines give entries 0 to
     * 4. If the cache is missing, unsuccessful or empty, headFive is left as it was.
     */
    private void fillLineHeads() {
        RspLine lines = RspBase.getCache(RspLine.class);
        if (lines != null && lines.isSuccess() && !CollectionUtils.isEmpty(lines.lines)) {
            List<LineInfo> list = new ArrayList<>();
            if (lines.lines.size() > 5)
                list.addAll(lines.lines.subList(0, 5));
            else
                list.addAll(lines.lines);
            params.put("headFive", list.toString());
        }
    }

    private void resetLastTime() {
        lastTime = TimeUtils.getCurrentTime();
    }

    public void reportChangeMode() {
        if (!running) return;
        // The value is the constant "1", which marks that a mode change happened rather than
        // recording a time.
        addAction("changeMode", String.valueOf(1));
    }

    public void reportConnectError() {
        if (!running) return;
        addAction("connect-error", String.valueOf(TimeUtils.getCurrentTime() - lastTime));
    }

    /**
     * elapsed is taken before addAction moves lastTime, and duration is measured from start().
     * Example: start() at 0, previous step at 4000 and now 5200 give connect-on "1200" and
     * duration 5200.
     */
    public void reportConnectOn() {
        if (!running) return;
        long elapsed = TimeUtils.getCurrentTime() - lastTime;
        duration = TimeUtils.getCurrentTime() - startTime;
        addAction("connect-on", String.valueOf(elapsed));
    }

    public void reportConnectStart() {
        if (!running) return;
        addAction("connect-start", getElapsed());
    }

    public void reportConnectSuccess() {
        if (!running) return;
        addAction("connect-success", String.valueOf(TimeUtils.getCurrentTime() - lastTime));
    }

    /**
     * Sends nothing when no session is running or params is empty. Clearing running at the end
     * makes a second flush return early, and the map keeps its values until the next start().
     */
    public void flush() {
        if (!running) return;
        if (params.isEmpty()) return;
        params.put("duration", String.valueOf(duration));

        if (actionBuffer != null && !TextUtils.isEmpty(actionBuffer.toString()))
            params.put("actionPath", actionBuffer.toString());

        fillUserInfo();
        // linkStatus is "1" only if connect-on was recorded during this session, whatever happened
        // afterwards.
        if (params.containsKey("connect-on"))
            params.put("linkStatus", "1");
        else
            params.put("linkStatus", "0");

        // The current mode is sent as the retry count. This call must come before running is
        // cleared below, because setRetryCount returns early once running is false.
        setRetryCount(mode);
        SlsLogReporter.getInstance().reportConnectLog(params);
        running = false;
    }

    public long getDuration() {
        return duration;
    }

    public void reportGetLines() {
        if (!running) return;
        addAction("getLines", String.valueOf(TimeUtils.getCurrentTime() - lastTime));
    }

    public void reportGetMiscInfo() {
        if (!running) return;
        addAction("getMiscInfo", String.valueOf(TimeUtils.getCurrentTime() - lastTime));
    }

    public void reportGetSession() {
        if (!running) return;
        addAction("getSession", getElapsed());
    }

    public void reportLogin() {
        if (!running) return;
        addAction("login", String.valueOf(TimeUtils.getCurrentTime() - lastTime));
    }

    public void reportRegister() {
        if (!running) return;
        addAction("register", String.valueOf(TimeUtils.getCurrentTime() - lastTime));
    }

    public void reportSetupProfile() {
        if (!running) return;
        addAction("setupProfile", String.valueOf(TimeUtils.getCurrentTime() - lastTime));
    }

    /**
     * Clearing params first drops anything written between sessions. Timers and running are set
     * before fillDeviceInfo, and the path restarts as "start".
     */
    public void start() {
        params.clear();
        actionBuffer = new StringBuffer();
        startTime = TimeUtils.getCurrentTime();
        lastTime = TimeUtils.getCurrentTime();
        running = true;
        mode = 0;
        duration = 0;
        actionBuffer.append("start");
        fillDeviceInfo();
    }

    /**
     * Sets isVIP to "1" or "0" from VipUtils. When RspMisInfo is cached, it adds nickname, user id
     * and grace state. For password login it also adds contact, taking the email or the phone when
     * the email is empty. With no cache, userId is "0". Because flush calls this again, the sent
     * values reflect the account at send time.
     */
    public void fillUserInfo() {
        if (VipUtils.isVip()) {
            params.put("isVIP", "1");
        } else {
            params.put("isVIP", "0");
        }
        RspMisInfo rspMisInfo = RspBase.getCache(RspMisInfo.class);
        if (rspMisInfo != null) {
            params.put("nickName", rspMisInfo.nick);
            params.put("userId", String.valueOf(rspMisInfo.user_id));
            params.put("realname_grace", String.valueOf(rspMisInfo.realname_grace_state));
            if (RspMisInfo.isPswLogin()) {
                String contact = TextUtils.isEmpty(rspMisInfo.email) ? rspMisInfo.phone : rspMisInfo.email;
                params.put("contact", contact);
            }
        } else {
            params.put("userId", "0");
        }
    }

    /**
     * Has no running check, so it writes even outside a session, and start() discards the value.
     */
    public void setConnectMode(String command) {
        params.put("connectMode", command);
    }

    public void setPingAfterConnect(String ping) {
        if (!running) return;
        params.put("pingAfterConnect", ping);
    }

    public void reportConnectCancel() {
        if (!running) return;
        addAction("connect-cancel", String.valueOf(TimeUtils.getCurrentTime() - lastTime));
        params.put("error", "connect cancel");
    }

    public void setMethod(String method) {
        if (!running) return;
        params.put("method", method);
    }

    public void reportChangeLine() {
        if (!running) return;
        addAction("changeLine", String.valueOf(1));
    }

    public void setRetryCount(int retryCount) {
        if (!running) return;
        params.put("retryCount", String.valueOf(retryCount));
    }

    public void setRoutePath(String routePath) {
        if (!running) return;
        params.put("route_path", routePath);
    }

    /**
     * Has no running check. It records the chosen line's load, loss, average RTT, address and
     * name, plus AvailableManager's result code for that address, then refreshes headFive.
     */
    public void fillLineInfo(LineInfo lineInfo) {
        if (lineInfo == null) return;
        params.put("load", String.valueOf(lineInfo.load));
        params.put("packetLoss", String.valueOf(lineInfo.getLost()));
        params.put("ping", String.valueOf(lineInfo.getAvgRttMs()));
        params.put("server_ip", lineInfo.ipaddr);
        params.put("server_name", lineInfo.name);
        params.put("available", String.valueOf(AvailableManager.getInstance().getResultCode(lineInfo.ipaddr)));

        fillLineHeads();
    }

    /**
     * Also refreshes headFive from the line cache. Like fillLineInfo, it writes even when no
     * session is running.
     */
    public void setLineId(int lineId) {
        params.put("lineId", String.valueOf(lineId));
        fillLineHeads();
    }


    /**
     * Auto with recommend gives "recommend", auto alone gives "auto", and anything non-auto gives
     * "current".
     */
    public void setStrategy(boolean isAuto, boolean isRecommend) {
        if (isAuto) {
            if (isRecommend)
                params.put("strategy", "recommend");
            else
                params.put("strategy", "auto");
        } else {
            params.put("strategy", "current");
        }
    }

    public void setSupportApp(boolean support) {
        if (!running) return;
        params.put("supportApp", String.valueOf(support ? 1 : 0));
    }

    public void reportCheckVpn(boolean stateOk, String msg) {
        if (!running) return;
        // Subtracts 500 ms from the gap since the last action, so a check 800 ms after the
        // previous step records 300. It never calls addAction, so lastTime and the path stay
        // unchanged.
        long elapsed = (TimeUtils.getCurrentTime() - lastTime) - 500;
        params.put("checkVpnTime", String.valueOf(elapsed));
        params.put("checkVpn", String.valueOf(stateOk ? 1 : 0));
        if (!TextUtils.isEmpty(msg))
            params.put("checkVpnMsg", msg);
    }

    public void reportError(String error) {
        // reportConnectError does its own running check. In a session, the connect-error step is
        // recorded before the error text; outside one, both are skipped.
        reportConnectError();

        if (!running) return;
        params.put("error", error);
    }
}
