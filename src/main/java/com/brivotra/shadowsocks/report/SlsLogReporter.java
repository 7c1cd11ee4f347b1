/*
 * Sends key-value maps as single log entries to a log service project. Credentials, project and
 * endpoint are static fields that configure overwrites. report and reportConnectLog each build a
 * fresh client from them, wrap the map in a log group tagged with the cached user id and public
 * IP, and post it asynchronously to the named store. getCommonParams supplies a ready map of app
 * and device fields for callers to extend.
 */
package com.brivotra.shadowsocks.report;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.SLSLog;
import com.aliyun.sls.android.sdk.core.auth.CredentialProvider;
import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.model.Log;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;
import com.tordevio.core.utils.PackageUtils;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceUtils;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.api.ApiConfig;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspIp;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.expplan.ExpPlanManager;
import com.brivotra.shadowsocks.utils.DeviceIdUtils;
import com.brivotra.shadowsocks.utils.ScreenUtils;

import java.util.HashMap;
import java.util.Map;

public class SlsLogReporter {
    private String timeFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static SlsLogReporter instance;

    /**
     * Shared by every instance and overwritten by configure; createCredentialProvider reads them
     * again on each report.
     */
    private static String accessKeyId = "YOUR_ACCESS_KEY_ID";
    private static String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
    private static String logProject = "YOUR_LOG_PROJECT";
    private static String logEndpoint = "https://ap-southeast-1.log.aliyuncs.com";

    public static SlsLogReporter getInstance() {
        if (instance == null) {
            synchronized (SlsLogReporter.class) {
                if (instance == null) {
                    instance = new SlsLogReporter();
                }
            }
        }
        return instance;
    }

    private CredentialProvider createCredentialProvider() {
        //使用明文ak,sk
        if (TextUtils.isEmpty(SlsLogReporter.accessKeyId) || TextUtils.isEmpty(SlsLogReporter.accessKeySecret)) {
            throw new NullPointerException();
        }
        return new PlainTextAKSKCredentialProvider(SlsLogReporter.accessKeyId, SlsLogReporter.accessKeySecret);
    }

    public void configure(Context context, String accessKeyId, String accessKeySecret, String logProject, String logEndpoint) {
        // Only the static fields change, and the next report builds its client from the new
        // values.
        SlsLogReporter.accessKeyId = accessKeyId;
        SlsLogReporter.accessKeySecret = accessKeySecret;
        SlsLogReporter.logProject = logProject;
        SlsLogReporter.logEndpoint = logEndpoint;
    }

    public void reportConnectLog(Map<String, String> data) {
        if (data == null) {
            return;
        }
        // A new client and credential provider are created for every entry; nothing is kept
        // between calls.
        LOGClient sls = createLogClient(createCredentialProvider());
        RspLogin rspLogin = RspBase.getCache(RspLogin.class);
        // Missing login or IP data becomes an empty string rather than null.
        String user_id = rspLogin != null && !TextUtils.isEmpty(rspLogin.user_id) ? rspLogin.user_id : "";

        RspIp rspIp = RspBase.getCache(RspIp.class);
        String ipaddr = rspIp != null && !TextUtils.isEmpty(rspIp.getIp()) ? rspIp.getIp() : "";
        // Works the same as report, with the store fixed to "client_connect_log".
        String topicName = "client_connect_log";
        LogGroup logItem = new LogGroup(user_id, ipaddr);
        Log content = buildLogContent(data);
        logItem.PutLog(content);
        send(sls, logItem, topicName);
    }

    private Log buildLogContent(Map<String, String> data) {
        Log content = new Log();
        // Every map entry becomes one field of a single log, so a map of n entries yields one log
        // with n fields.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            content.PutContent(entry.getKey(), entry.getValue());
        }
        return content;
    }

    public void report(Map<String, String> data, String topicName) {
        if (data == null) {
            return;
        }
        // topicName is passed to send as the log store name, e.g. "client_log" from LineReporter.
        LOGClient sls = createLogClient(createCredentialProvider());
        RspLogin rspLogin = RspBase.getCache(RspLogin.class);
        String user_id = rspLogin != null && !TextUtils.isEmpty(rspLogin.user_id) ? rspLogin.user_id : "";

        RspIp rspIp = RspBase.getCache(RspIp.class);
        String ipaddr = rspIp != null && !TextUtils.isEmpty(rspIp.getIp()) ? rspIp.getIp() : "";
        LogGroup logItem = new LogGroup(user_id, ipaddr);
        Log content = buildLogContent(data);
        logItem.PutLog(content);
        send(sls, logItem, topicName);
    }

    private LOGClient createLogClient(CredentialProvider credentialProvider) {
        ClientConfiguration conf = new ClientConfiguration();
        // Each request waits up to 15 seconds to connect and to read, retries at most twice, and
        // runs at most 5 at a time.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        // Requests use the Wi-Fi-only network policy with caching enabled.
        conf.setCachable(Boolean.TRUE);
        conf.setConnectType(ClientConfiguration.NetworkPolicy.WIFI_ONLY);
        SLSLog.enableLog();

        return new LOGClient(BaseApp.getAppContext(), logEndpoint, credentialProvider, conf);
    }

    private void send(LOGClient sls, LogGroup logItem, String logStoreName) {
        LogUtils.i(" logStoreName  " + logStoreName);
        try {
            PostLogRequest request = new PostLogRequest(SlsLogReporter.logProject, logStoreName, logItem);
            // The post is asynchronous and its result is only logged, so callers get no success or
            // failure signal.
            sls.asyncPostLog(request, new CompletedCallback<PostLogRequest, PostLogResult>() {
                @Override
                public void onSuccess(PostLogRequest request, PostLogResult result) {
                    LogUtils.i(" PostLogRequest success  " + request.mLogStoreName);
                }

                @Override
                public void onFailure(PostLogRequest request, LogException exception) {
                    LogUtils.e(" PostLogRequest onFailure exception = " + exception);
                }
            });
        } catch (LogException e) {
            // A LogException raised while building or queuing the request is logged and dropped.
            LogUtils.e("startUpload LogException");
        }

    }

    /**
     * Unlike GpReviewReporter's base fields, this set has no model, hardware, mac or user fields.
     */
    public Map<String, String> getCommonParams() {
        Map<String, String> params = new HashMap<>();
        params.put("appVersion", PackageUtils.getAppVersionName(BaseApp.getAppContext()));
        params.put("device", ApiConfig.platform);
        // deviceName and deviceCode are added only when ExpPlanManager has non-empty values, so
        // the set of keys can differ between calls.
        if (!TextUtils.isEmpty(ExpPlanManager.getInstance().getDeviceName())) {
            params.put("deviceName", ExpPlanManager.getInstance().getDeviceName());
        }
        if (!TextUtils.isEmpty(ExpPlanManager.getInstance().getDeviceId())) {
            params.put("deviceCode", ExpPlanManager.getInstance().getDeviceId());
        }
        params.put("oSBrand", DeviceUtils.getBrand()); // os 类型
        params.put("osVersion", DeviceUtils.getOsVersion()); // os 版本
        params.put("network", DeviceUtils.getNetworkType(BaseApp.getAppContext())); // 网络连接类型
        params.put("channel", BaseApp.channel); //渠道
        params.put("region", RspIp.getIpRegion());

        String screenSize = ScreenUtils.getScreenWidth(BaseApp.getAppContext()) + "x" + ScreenUtils.getScreenHeight(BaseApp.getAppContext());
        params.put("screen", screenSize);  // 屏幕尺寸
        params.put("uuid", DeviceIdUtils.getDeviceId(BaseApp.getAppContext()));
        params.put("bundleId", DeviceUtils.getBundleId());
        return params;
    }

}
