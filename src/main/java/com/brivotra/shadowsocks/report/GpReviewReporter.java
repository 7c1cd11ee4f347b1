/*
 * Collects one review-prompt session into a shared static map and reports it as a single log
 * entry. A session starts with begin or reset, which refills app, device and user fields and
 * starts the action trail at "start". appendAction, reportReview and reportCancel then extend the
 * trail, and submit sends the map through SlsLogReporter to the "android_gp_reviews_log" store.
 * The map and trail are static, so all callers share one session.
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

public class GpReviewReporter {
    private static GpReviewReporter instance;
    /**
     * Holds every field of the current session; it stays empty until the first reset, and submit
     * uses that emptiness to skip sending.
     */
    private static Map<String, String> params = new HashMap<>();
    /**
     * Null until reset runs, so begin or reset must be called before any appendAction.
     */
    private static StringBuffer actionPath;

    public static GpReviewReporter getInstance() {
        if (instance == null) {
            synchronized (GpReviewReporter.class) {
                if (instance == null) {
                    instance = new GpReviewReporter();
                }
            }
        }
        return instance;
    }

    private void addBaseParams() {
        addUserParams();
        params.put("appVersion", PackageUtils.getAppVersionName(BaseApp.getAppContext()));
        params.put("device", ApiConfig.platform);
        params.put("model", DeviceUtils.getModel()); //手机型号
        params.put("hardWare", DeviceUtils.getHardware());  //硬件型号
        params.put("oSBrand", DeviceUtils.getBrand()); // os 类型
        params.put("osVersion", DeviceUtils.getOsVersion()); // os 版本
        params.put("network", DeviceUtils.getNetworkType(BaseApp.getAppContext())); // 网络连接类型
        params.put("mac", MacInfo.getInstance().mac);
        params.put("channel", BaseApp.channel); //渠道
        params.put("region", RspIp.getIpRegion());

        String screenSize = ScreenUtils.getScreenWidth(BaseApp.getAppContext()) + "x" + ScreenUtils.getScreenHeight(BaseApp.getAppContext());
        params.put("screen", screenSize);  // 屏幕尺寸
        params.put("uuid", DeviceIdUtils.getDeviceId(BaseApp.getAppContext()));
        params.put("bundleId", DeviceUtils.getBundleId());
    }

    /**
     * Each call adds one step, e.g. begin, appendAction("show") and then reportReview give
     * "start->show->review".
     */
    public void appendAction(String action) {
        actionPath.append("->");
        actionPath.append(action);
    }

    public void begin() {
        reset();
    }

    public void reset() {
        params.clear();
        // Base fields are put after the clear, so fields from an earlier session, such as cancel,
        // are dropped.
        addBaseParams();
        actionPath = new StringBuffer();
        actionPath.append("start");
    }

    public void addUserParams() {
        if (VipUtils.isVip()) {
            params.put("isVIP", "1");
        } else {
            params.put("isVIP", "0");
        }
        params.put("nickName", RspMisInfo.getNickName());
        params.put("userId", RspMisInfo.getUserId());
    }

    public void submit() {
        if (params.isEmpty()) {
            return;
        }
        if (actionPath != null && !TextUtils.isEmpty(actionPath.toString())) {
            params.put("actionPath", actionPath.toString());
        }
        // User fields are refreshed here because VIP status or the account may change after reset;
        // the map is not cleared afterwards, so a second submit resends it with the longer trail.
        addUserParams();
        SlsLogReporter.getInstance().report(params, "android_gp_reviews_log");
    }

    public void reportReview() {
        appendAction("review");
        submit();
    }

    public void reportCancel(boolean needCancel) {
        appendAction("cancel");
        // needCancel true is reported as "0", and false as "1".
        if (needCancel) {
            params.put("cancel", "0");
        } else {
            params.put("cancel", "1");
        }
        submit();
    }

}
