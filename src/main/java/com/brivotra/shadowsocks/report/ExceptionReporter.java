/*
 * Builds a one-off exception record in a static map and sends it to SlsLogReporter under
 * "android_exception_log". reportException and reportExceptionOnly call start(), setException,
 * setType (reportException only) and flush, in that order. start() drops earlier values, refills
 * device and user fields and resets the action path to "start". Nothing clears the map after a
 * send, so its values stay until the next start().
 */
package com.brivotra.shadowsocks.report;

import android.text.TextUtils;

import com.tordevio.core.utils.PackageUtils;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.util.DeviceUtils;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.api.ApiConfig;
import com.brivotra.shadowsocks.entity.RspIp;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.utils.DeviceIdUtils;
import com.brivotra.shadowsocks.utils.ScreenUtils;
import com.brivotra.shadowsocks.utils.VipUtils;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter {

    private static ExceptionReporter instance;
    /**
     * Static and shared by all callers. setException, setType and putParam write into whatever
     * record start() last began.
     */
    private static Map<String, String> params = new HashMap<>();

    private static StringBuffer actionBuffer;

    public static ExceptionReporter getInstance() {
        if (instance == null) {
            synchronized (ExceptionReporter.class) {
                if (instance == null) {
                    instance = new ExceptionReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Starts from user info, then adds app version, device, hardware, OS, network, channel,
     * region, screen and id fields.
     */
    private void fillBaseInfo() {
        fillUserInfo();
        params.put("appVersion", PackageUtils.getAppVersionName(BaseApp.getAppContext()));
        params.put("device", ApiConfig.platform);
        params.put("model", DeviceUtils.getModel());
        params.put("hardWare", DeviceUtils.getHardware());
        params.put("oSBrand", DeviceUtils.getBrand());
        params.put("osVersion", DeviceUtils.getOsVersion());
        params.put("network", DeviceUtils.getNetworkType(BaseApp.getAppContext()));
        params.put("mac", MacInfo.getInstance().mac);
        params.put("channel", BaseApp.channel);
        params.put("region", RspIp.getIpRegion());
        String screen = ScreenUtils.getScreenWidth(BaseApp.getAppContext()) + "x" + ScreenUtils.getScreenHeight(BaseApp.getAppContext());
        params.put("screen", screen);
        params.put("uuid", DeviceIdUtils.getDeviceId(BaseApp.getAppContext()));
        params.put("bundleId", DeviceUtils.getBundleId());
    }


    /**
     * Clearing before fillBaseInfo means each record holds only this call's fields plus what
     * follows before flush.
     */
    public void start() {
        params.clear();
        fillBaseInfo();
        actionBuffer = new StringBuffer();
        actionBuffer.append("start");
    }


    public void setException(String exception) {
        params.put("exception", exception);
    }


    public void setType(String type) {
        params.put("type", type);
    }


    private void putParam(String key, String value) {
        params.put(key, value);
    }


    /**
     * Returns only when params is empty, which happens before any start() or put. There is no
     * running flag, so calling flush twice sends the same record twice.
     */
    public void flush() {
        if (params.isEmpty()) return;
        if (actionBuffer != null && !TextUtils.isEmpty(actionBuffer.toString()))
            params.put("actionPath", actionBuffer.toString());
        // Refreshes VIP status and account fields at send time, overriding the values captured in
        // start().
        fillUserInfo();
        SlsLogReporter.getInstance().report(params, "android_exception_log");
    }


    public void fillUserInfo() {
        if (VipUtils.isVip()) {
            params.put("isVIP", "1");
        } else {
            params.put("isVIP", "0");
        }
        params.put("nickName", RspMisInfo.getNickName());
        params.put("userId", RspMisInfo.getUserId());
    }


    /**
     * Requires start() to have run at least once, since actionBuffer is only created there.
     */
    public void appendAction(String act) {
        actionBuffer.append("->");
        actionBuffer.append(act);
    }


    /**
     * Each call starts a fresh record, so the exceptions from two calls are never merged.
     */
    public void reportException(String error, String type) {
        start();
        setException(error);
        setType(type);
        flush();
    }


    public void reportExceptionOnly(String error) {
        start();
        setException(error);
        flush();
    }
}
