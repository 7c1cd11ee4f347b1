/*
 * Keeps a static list of candidate API server addresses and decides which one callers should use.
 * fetchServerInfo asks the API for a server list and a hello file. The list replaces the
 * candidates. The file is checked against its digest, decrypted and stored in preferences as a
 * comma-separated fallback list. queryDns resolves a host over DNS-over-HTTPS and appends the
 * answers to the candidates. getServerUrl hands out a sticky current URL, and reportFailure marks
 * that URL failed after three reports so the next getServerUrl moves on; all of this state is
 * static and shared by every caller.
 */
package com.brivotra.shadowsocks.line;

import android.text.TextUtils;
import android.widget.Toast;

import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.log.LogUtils;
import com.google.gson.Gson;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.api.ApiManager;
import com.brivotra.shadowsocks.api.ApiService;
import com.brivotra.shadowsocks.entity.DnsAnswer;
import com.brivotra.shadowsocks.entity.RspQueryDns;
import com.brivotra.shadowsocks.entity.RspServerInfo;
import com.brivotra.shadowsocks.model.AnalyticsManager;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.brivotra.shadowsocks.utils.StringDigest;
import com.brivotra.shadowsocks.utils.IpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 服务器线路管理管理器，负责服务器动态切换
 */
public class ServerManager {

    //访问不通时，切换线路的失败次数阈值
    private final static int MAX_COUNT = 3;

    public static final  String PRIVACY_URL = "https://www.product.example/privacy.html";
    public static final  String TERMS_URL = "https://www.product.example/terms.html";


    //可用服务器线路列表
    private static List<String> availableServers = new ArrayList<>();

    //dns解析出来的域名列表
    private static List<String> dnsServers = new ArrayList<>();

    //默认的线路列表
    private static String[] DefaultServers = new String[0];

    //当前链接失败次数
    private static int currentCount;

    /**
     * The URL last returned by getServerUrl, always carrying a scheme; it is reused until
     * reportFailure clears it after reaching the threshold.
     */
    private static String currentUrl;

    private static HashSet<String> failedUrls;


    private static String mOverrideServer = null;




    //打印当前线路列表
    static void refreshServerList() {
        logServerList();
    }


    //加载默认的hello_list线路
    private static void setHelloList(String[] helloList) {
        // Clearing first makes the given list replace earlier candidates; previously resolved DNS
        // answers are appended after it, so getServerUrl scans them last.
        availableServers.clear();
        Collections.addAll(availableServers, helloList);

        availableServers.addAll(dnsServers);

        LogUtils.i("setHelloList debugServer");

        logServerList();

    }

    public static final String[] PRIMARY_URLS = {
            "https://abs1.example" };
    public static final String[] BACKUP_URLS = {
            "https://abs2.example", "https://abs3.example"    };
    public static final String[] FALLBACK_HOSTS = {"abs4.example"};
    public static final String[] SHVPN_URLS = {"https://abs5.example"};



    //读取本地缓存的线路列表
    private static String[] readCachedUrls() {
        // Reads the value that cacheServerFile stores; empty entries from the split are skipped by
        // pickUsableUrl.
        String v = (String) PrefsUtil.getValue(BaseApp.getAppContext(),
                "serverurlfile",
                "");
        // A stored value "a,b" yields the two entries "a" and "b", tried in that order.
        return v.split(",");
    }


    //请求服务器地址
    public static void fetchServerInfo() {

        LogUtils.i("sam getServerInfoFromAbs ");

        Call<RspServerInfo> rsp = ApiManager.getInstance().getRxService().getServerInfo();

        // The call is asynchronous, so the candidates and the cached file change only after this
        // method has returned.
        ApiCallbacks.getInstance().enqueue(false, "getServerInfo", rsp, new ApiCallbacks.ApiCallback<RspServerInfo>() {

            @Override
            public void onError(ApiError error) {
                // Only errors with code -4 that carry a message reach the user as a toast; every
                // other error is dropped silently.
                if (error != null && error.getCode() == -4 && !TextUtils.isEmpty(error.getMessage())) {
                    ToastUtils.show(BaseApp.appContext, error.getMessage(), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onSuccess(RspServerInfo data) {
                LogUtils.i("sam getServerInfoFileFromCdn ");
                String[] helloList = data.hello_list;
                // A missing or empty hello_list keeps the current candidates, but the hello file
                // is still fetched.
                if (helloList != null && helloList.length > 0) {
                    setHelloList(helloList);

                }
                ServerManager.fetchHelloFile(data);
            }
        });
    }

    /**
     * 向外部提供线路的取用方法
     */
    public static String getServerUrl() {

        LogUtils.i("getServerUrl debugServer");
        logServerList();
        String usable = null;

        // Sticky choice: a URL once returned keeps being returned until reportFailure marks it
        // failed and clears it.
        if (!TextUtils.isEmpty(currentUrl) && !isBlocked(currentUrl)) {
            return currentUrl;
        }
        // Candidates are scanned in list order, so hello-list or default entries win over DNS
        // answers appended after them.
        Iterator<String> itor = availableServers.iterator();
          while (itor.hasNext()) {
            String server = itor.next();
            if (isBlocked(server))
                continue;

            usable = server;
            LogUtils.i("getServerUrl ser "+ server);
            break;
        }

        if (!TextUtils.isEmpty(usable)) {
            String all = usable;
            if (!all.startsWith("https")) {
                all = "https://" + all;
            }

            LogUtils.i("getServerUrl :serverList:" + all);
            currentUrl = all;
            return all;
        }

        //本地存储的线路
        if (TextUtils.isEmpty(usable)) {
            // First fallback, used when every candidate is marked failed: the cached hello-file
            // list.
            usable = pickUsableUrl(readCachedUrls());
            LogUtils.i("getServerUrl :getCdnFileCache:" + usable);
        }
        if (TextUtils.isEmpty(usable)) {
            // Second fallback: if the cached URLs are also all marked, every mark is wiped and the
            // first candidate is retried, giving all servers a fresh round.
            if (failedUrls != null)
                failedUrls.clear();
            if (!CollectionUtils.isEmpty(availableServers)) {
                usable = availableServers.get(0);
            }

            LogUtils.i("getServerUrl :lastchoice:" + usable);
        }

        //默认值
        if (TextUtils.isEmpty(usable) && DefaultServers.length > 0) {
            usable = DefaultServers[0];
        }

        if (!usable.startsWith("https")) {
            usable = "https://" + usable;
        }

        LogUtils.i("getServerUrl :" + usable);

        // The chosen URL becomes sticky for later calls.
        currentUrl = usable;
        return usable;

    }

    public static void setOverrideHost(String url) {
        mOverrideServer = url;
    }

    //重试次数
    public static boolean hasReachedFailThreshold() {
        // With MAX_COUNT at 3, this turns true on the third reportFailure for the same URL.
        return currentCount >= MAX_COUNT;
    }

    /**
     * Keeps the array for getServerUrl's last fallback and also resets the candidates to it
     * followed by the current DNS answers, just as setHelloList does.
     */
    public static void setDefaultList(String[] defaultServers) {
        DefaultServers = defaultServers;
        availableServers.clear();
        Collections.addAll(availableServers, defaultServers);
        availableServers.addAll(dnsServers);
        LogUtils.i("setDefaultList debugServer");
        logServerList();
    }



    //重置重试次数
    public static void resetFailCount() {
        // Only the counter is reset; URLs already in failedUrls stay skipped.
        currentCount = 0;
    }

    private static String pickUsableUrl(String[] urls) {
        if (null == urls) {
            return null;
        }
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            if (!url.contains("http")) url = "https://" + url;
            if (isBlocked(url)) {
                continue;
            }
            return url;
        }
        return null;
    }


    //判断是否包含host
    private static boolean containsServer(String dnsServer) {
        boolean contain = false;
        for (String server : availableServers
        ) {
            if (server.equals(dnsServer)) {
                contain = true;
            }
        }
        return contain;
    }

    /**
     * 查询dns域名
     *
     * @param hostName aa.xxxx.net
     */
    public static void queryDns(String hostName) {

        LogUtils.i("sam queryDns hostName " + hostName);

        if (TextUtils.isEmpty(hostName))
            return;

        //去掉https://
        if (hostName.startsWith("https")) {
            hostName = hostName.replace("https://", "");
        }

        final HashMap<String, String> params = new HashMap<>();
        params.put("host", hostName);

        // The analytics event is sent before the IP check, so it fires for addresses as well as
        // names.
        AnalyticsManager.getInstance().logEventWithParams(BaseApp.getAppContext(), "good_url", params);

        // An IP address needs no lookup and is cached directly.
        if (IpUtils.isIpAddress(hostName)) {
            RspQueryDns.setCache(hostName);
            return;
        }

        // JSON DNS-over-HTTPS query; the host name is appended to the query string as it is.
        String url = "https://cloudflare-dns.com/dns-query?ct=application/dns-json&name=" + hostName;
        ApiManager.getInstance().getRxService().queryDns(url).enqueue(new Callback<RspQueryDns>() {
            @Override
            public void onResponse(Call<RspQueryDns> call, Response<RspQueryDns> response) {
                LogUtils.i(" cloudflare-dns ");
                // This block only logs the request URL and body and does not affect the outcome.
                if (response.raw() != null && response.raw().request() != null
                        && response.raw().request().url() != null && !TextUtils.isEmpty(response.raw().request().url().toString())) {
                    String url = response.raw().request().url().toString();
                    LogUtils.i("url " + url);
                    if (response.body() != null) {
                        try {
                            String cached = (new Gson()).toJson(response.body());
                            LogUtils.i("response.body " + cached);
                        } catch (Exception e) {

                            LogUtils.i(e.getMessage());
                        }

                    }
                }
                RspQueryDns rspQueryDns = response.body();
                if (rspQueryDns == null) {
                    return;
                }

                if (rspQueryDns.Answer != null && rspQueryDns.Answer.length > 0) {
                    // dnsServers holds only the latest answers, which setHelloList and
                    // setDefaultList append again later; answers already among the candidates are
                    // not added a second time here.
                    dnsServers.clear();
                    for (DnsAnswer answer : rspQueryDns.Answer
                    ) {

                        if (!containsServer(answer.data)) {
                            dnsServers.add(answer.data);
                        }
                    }

                    availableServers.addAll(dnsServers);
                    LogUtils.i("cloudflare-dns debugServer");
                    ServerManager.refreshServerList();
                    //缓存IP
                    RspQueryDns.setCache(rspQueryDns.Answer[0].data);
                }

            }

            @Override
            public void onFailure(Call<RspQueryDns> call, Throwable t) {
            }
        });
    }

    private static boolean isBlocked(String srv) {
        // Normalizes to the prefixed form so bare hosts match the entries stored by reportFailure.
        if (!srv.startsWith("https://")) {
            srv = "https://" + srv;
        }
        if (failedUrls != null && failedUrls.contains(srv)) {
            return true;
        }
        return false;
    }

    //下载线路文件，校验并解密后缓存
    private static void fetchHelloFile(final RspServerInfo serverInfo) {

        if (serverInfo == null) {
            return;
        }

        ApiService apiService = ApiManager.getInstance().getRxService();

        if (TextUtils.isEmpty(serverInfo.hello_url))
            return;

        // The download is asynchronous; a failure leaves the previous cached list in place.
        apiService.download(serverInfo.hello_url).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                String url;
                if (response.raw() != null && response.raw().request() != null
                        && response.raw().request().url() != null && !TextUtils.isEmpty(response.raw().request().url().toString())) {
                    url = response.raw().request().url().toString();
                    LogUtils.i(url);

                    if (response.body() != null) {
                        try {
                            String cached = (new Gson()).toJson(response.body());
                            LogUtils.i(cached);
                        } catch (Exception e) {

                            LogUtils.i(e.getMessage());
                        }

                    }
                }
                if (response.body() == null)
                    return;

                try {
                    String encoded = response.body().string();
                    LogUtils.i("getServerInfoFile1:" + encoded);
                    String sum = serverInfo.checksum;
                    // With no checksum given, the file is accepted without verification.
                    if (!TextUtils.isEmpty(sum)) {
                        // The digest is taken over the downloaded text before decryption, and any
                        // mismatch drops the whole file.
                        String checksum = StringDigest.digest(encoded);
                        //校验码不一致则放弃
                        if (!sum.equals(checksum)) {
                            return;
                        }
                        LogUtils.i("getServerInfoFile2:" + checksum + "," + sum);
                    }

                    //校验正确时 解码
                    final String decString = StringDigest.decrypt(encoded, "YOUR_KEY", "YOUR_IV");
                    LogUtils.i("getServerInfoFile2:" + decString);

                    // At least one comma is required, so a decrypted list with a single entry is
                    // never cached.
                    if (!TextUtils.isEmpty(decString) && decString.contains(",")) {
                        cacheServerFile(decString);
                    }

                } catch (IOException e) {
                    // A read error is only printed, and the cache keeps its earlier value.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    //网络不通时
    public static void reportFailure(String reason) {
        // With no URL handed out yet, there is nothing to count a failure against.
        if (TextUtils.isEmpty(currentUrl)) {
            return;
        }
        currentCount++;

        //失败次数达到3次仍不通，则去切换域名
        if (!hasReachedFailThreshold()) {
            return;
        }

        FailedServer failedServer = new FailedServer();
        failedServer.setHost(reason);
        failedServer.setUrl(currentUrl);

        if (failedUrls == null)
            failedUrls = new HashSet<>();

        // Marking and clearing the URL makes the next getServerUrl skip it; resetting the count
        // gives the next URL its own three tries. For example, three reports on A mark A, and
        // getServerUrl then returns B.
        failedUrls.add(currentUrl);
        currentUrl = null;
        currentCount = 0;

    }

    private static void logServerList() {
        // Each entry is followed by a comma, including the last one, purely for the log line.
        StringBuffer buffer = new StringBuffer();
        for (String url : availableServers) {
            buffer.append(url);
            buffer.append(",");
        }

        LogUtils.i("debugServer " + buffer.toString());
    }


    //缓存到本地
    private static void cacheServerFile(String encodeString) {
        if (!TextUtils.isEmpty(encodeString)) {
            LogUtils.d("setCachefromfiles :" + encodeString);
            // Overwrites the previous list, which readCachedUrls reads back on the next fallback.
            PrefsUtil.putValue(BaseApp.getAppContext(), "serverurlfile", encodeString);
        }
    }

    //域名故障记录
    public static class FailedServer {

        /**
         * Filled by reportFailure: host receives the failure reason and url the failed URL.
         */
        String host;
        String url;

        public String getHost() {
            return host;
        }

        public String getUrl() {
            return url;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
