/*
 * Builds and holds, as a lazily created singleton, the HTTP stack for the app's backend: the API
 * path constants, two OkHttp clients with Retrofit services on top of them, and one shared
 * in-memory cookie list. getRxService builds the TLS-restricted client, whose cookie jar collects
 * response cookies and saves them to preferences once the session cookie is present; getService
 * builds a client using a bundled keystore that only sends those cookies. Every request of either
 * client goes through QueryParamInterceptor, which adds app and device query parameters and the
 * Authorization header, then through the logging interceptor. When the host changes, both services
 * are dropped so the next getter rebuilds them against the new base URL.
 */
package com.brivotra.shadowsocks.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.host.HostChangeListener;
import com.tordevio.core.host.HostManager;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.utils.thread.AsyncTaskRunner;
import com.tordevio.core.utils.thread.task.AsyncRunnable;
import com.google.gson.reflect.TypeToken;
import com.dralarex.shadowsocks.Constants;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.utils.DeviceIdUtils;
import com.brivotra.shadowsocks.utils.IpUtils;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.brivotra.shadowsocks.utils.ScreenUtils;
import com.brivotra.shadowsocks.utils.SslUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiManager implements HostChangeListener {
    /**
     * Every path below is a prefix plus a route, for example "/api/1" + "/login" gives
     * "/api/1/login"; the constants are relative, so Retrofit resolves them against the base URL
     * taken from HostManager.
     */
    public static final String API_V1_PREFIX                 = "/api/1"; //接口V1前缀
    public static final String API_V2_PREFIX                 = "/api/2"; //接口V2前缀
    // account
    public static final String REGISTER_PATH                 = API_V1_PREFIX + "/app/user/register";
    public static final String REG_PATH                      = API_V1_PREFIX + "/user/reg";
    public static final String LOGIN_PATH                    = API_V1_PREFIX + "/login";
    public static final String LOGOUT_PATH                   = API_V1_PREFIX + "/logout";
    public static final String BINDING_PATH                  = API_V1_PREFIX + "/user/binding";
    public static final String SET_PASSWORD_PATH             = API_V1_PREFIX + "/user/set-password";
    public static final String SMS_CODE_PATH                 = API_V1_PREFIX + "/user/smscode";//获取短信验证码
    public static final String CHANGE_PASSWORD_PATH          = API_V1_PREFIX + "/user/change-password";
    public static final String FORGET_PASSWORD_PATH          = API_V1_PREFIX + "/user/forget-password";
    public static final String RESET_PASSWORD_PATH           = API_V1_PREFIX + "/user/reset-password";
    public static final String QR_REQ_PATH                   = API_V1_PREFIX + "/user/qr/req";
    public static final String QR_SCAN_PATH                  = API_V1_PREFIX + "/user/qr/scan";
    public static final String QR_CHECK_PATH                 = API_V1_PREFIX + "/user/qr/check";

    // route
    public static final String LINES_PATH                    = API_V1_PREFIX + "/lines"; // 单个线路
    public static final String REGION_LINES_PATH             = API_V1_PREFIX + "/region-lines"; // 地区线路
    public static final String USER_LINE_ASSOCIATION_PATH    = API_V1_PREFIX + "/user-line-association"; // 用户绑定关系
    public static final String INS_USER_LINE_ASSOCIATION_PATH = API_V1_PREFIX + "/ins/user-line-association"; // 用户绑定关系 获取ins
    public static final String UPDATE_INFO_PATH               = API_V1_PREFIX + "/app/update-info";
    public static final String STATIC_DATA_PATH              = API_V1_PREFIX + "/app/static-data"; // 静态数据
    public static final String ROUTE_INFO_PATH               = API_V1_PREFIX + "/route-info";
    public static final String GOODS_PATH                    = API_V1_PREFIX + "/goods";
    public static final String ORDERS_PATH                   = API_V1_PREFIX + "/orders";
    public static final String CHARGES_PATH                  = API_V1_PREFIX + "/charges";
    public static final String EMAIL_PATH                    = API_V1_PREFIX + "/user/email";//获取邮箱
    public static final String SPONSORS_PATH                 = API_V1_PREFIX + "/sponsors";
    public static final String MISC_INFO_PATH                = API_V1_PREFIX + "/user/misc-info"; // 用户情况信息
    public static final String NOTIFICATIONS_PATH            = API_V1_PREFIX + "/notifications"; // 通知信息
    public static final String ADS_RETURN_PATH                = API_V1_PREFIX + "/app/ads/return"; // 回传广告信息
    public static final String APP_WALL_PATH                 = API_V1_PREFIX + "/app/appwall"; // 积分墙
    public static final String CHARGES_PLAY_PATH             = API_V1_PREFIX + "/charges/play"; // 支付Google
    public static final String CHARGES_V2_PATH               = API_V2_PREFIX + "/charges";
    public static final String ADS_PATH                      = API_V1_PREFIX + "/app/ads";
    public static final String HELLO_SERVER_PATH             = API_V1_PREFIX + "/hello-server"; // 服务器通信
    public static final String SUBSCRIPTION_TRANSACTIONS_PATH = API_V1_PREFIX + "/charges/subscription/transactions"; // Google订阅支付
    public static final String LINE_PATH                     = API_V2_PREFIX + "/line";
    /**
     * A format template rather than a finished path: String.format with a line id, say "7", yields
     * "/api/2/line/connect/7"; the disconnect path below works the same way.
     */
    public static final String LINE_CONNECT_PATH             = API_V2_PREFIX + "/line/connect/%s";
    public static final String LINE_DISCONNECT_PATH          = API_V2_PREFIX + "/line/disconnect/%s";
    public static final String FPERF_PATH                    = API_V1_PREFIX + "/fperf";
    public static final String LINE_FPERF_PATH               = API_V2_PREFIX + "/line/fperf";   
    public static final String CALLING_CODE_PATH             = API_V1_PREFIX + "/app/calling-code";//获取电话区号
    //配置信息  
    public static final String MENUS_PATH                    = API_V1_PREFIX + "/menus";
    public static final String SETUP_PATH                    = API_V1_PREFIX + "/user/setup";
    public static final String FEEDBACK_PATH                 = API_V1_PREFIX + "/app/feedback";
    public static final String IP_PATH                       = API_V1_PREFIX+"/ip";
    public static final String STS_PATH                      = API_V1_PREFIX + "/app/sts";
    public static final String EXPERIENCE_PLAN_PATH          = API_V1_PREFIX + "/app/experience-plan";//体验套餐

    /**
     * Both services are static and created on first use under the class lock; volatile lets the
     * unlocked null check in the getters see a fully built instance.
     */
    private static volatile ApiService rxService;
    private static volatile ApiFperfService service;
    private static volatile ApiManager instance;
 
    /**
     * The cookie list and the name set must stay in step: addCookies keeps at most one cookie per
     * name in the list, and the set records which names are present. Both are guarded by the lock
     * on the cookies list.
     */
    private List<Cookie> cookies = new ArrayList<>();
    private Set<String> cookieNames = new HashSet<>();
    private MyHttpLoggingInterceptor loggingInterceptor;
    private OkHttpClient tlsClient;
    private OkHttpClient client;

    /**
     * Order matters: the logging interceptor must exist before skipBodyLog uses it, and saved
     * cookies are restored before any client exists, so the first request already carries the
     * stored session.
     */
    private ApiManager() {
        loggingInterceptor = new MyHttpLoggingInterceptor(message -> LogUtils.iFormat("Http", message, true)).setLevel(MyHttpLoggingInterceptor.Level.BODY);
        restoreCookies();
        skipBodyLog(ROUTE_INFO_PATH);
        // Registering as a listener is what lets the resetRxService override below drop the
        // services.
        HostManager.getInstance().addListener(this);
    }
    /**
     * Shared base for both clients: query parameters and headers are added first, so the logging
     * interceptor added after it logs the final URL. The 10 second connect timeout is a default
     * that initDefaultClient overrides.
     */
    private OkHttpClient.Builder newClientBuilder() {
        QueryParamInterceptor queryParamInterceptor = new QueryParamInterceptor();
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(queryParamInterceptor)
                .addInterceptor(loggingInterceptor);
        builder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS);
        return builder;
    }
    /**
     * 获取 实例 单例模式
     *
     * @return 实例
     */
    public static ApiManager getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from building two managers.
        if (null == instance) {
            synchronized (ApiManager.class) {
                if (null == instance) {
                    instance = new ApiManager();
                }
            }
        }
        return instance;
    }
    /**
     * The keystore asset and its password are chosen by BaseApp.appType, with one branch for "52",
     * one for "42" and the shared branch for any other value. If opening the asset throws
     * IOException, the error is only logged and the client is built without a custom socket
     * factory, so OkHttp's default trust applies.
     */
    private void initDefaultClient() {
        OkHttpClient.Builder builder = newClientBuilder();
        try {
            if (BaseApp.appType.equals("52")) {
                SslUtils.SslConfig config = SslUtils.buildSslContext(null,
                        BaseApp.getAppContext().getAssets().open(Constants.bksSH),
                        Constants.bksSHPwd);
                builder.sslSocketFactory(config.sslFactory,config.trustManager);
            } else if(BaseApp.appType.equals("42")) {
                SslUtils.SslConfig config = SslUtils.buildSslContext(null,
                        BaseApp.getAppContext().getAssets().open(Constants.bksArrow),
                        Constants.bksArrowPwd);
                builder.sslSocketFactory(config.sslFactory, config.trustManager);
            } else {
                SslUtils.SslConfig config = SslUtils.buildSslContext(null,
                        BaseApp.getAppContext().getAssets().open(Constants.bksOfficial),
                        Constants.bksOfficialPwd);
                builder.sslSocketFactory(config.sslFactory, config.trustManager);
            }
        } catch (IOException e) {
            LogUtils.i("getSslSocketFactory IOException...");
            e.printStackTrace();
        }
        // Replaces the 10 second connect timeout from newClientBuilder with 30 seconds; the read
        // and write timeouts stay at 15.
        client = builder.connectTimeout(30, TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    // Cookies arriving on this client's responses are dropped; it only sends the
                    // shared list, which the TLS client fills.
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        // Inside the anonymous jar, cookies still means the outer field, so this
                        // takes the same lock as addCookies. Returning a copy keeps the request
                        // unaffected by later changes to the list.
                        synchronized (cookies) {
                            return new ArrayList<>(cookies);
                        }
                    }
                })
                .build();
    }
    private void initTlsClient() {
        OkHttpClient.Builder builder = newClientBuilder();
        // Limits the handshake to TLS 1.0 through 1.2 and the listed cipher suites.
        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                .supportsTlsExtensions(true)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA)
                .build();
        // The socket factory and trust manager come from IpUtils.createSslContext, not from the
        // keystore assets used by the default client.
        SslUtils.SslConfig config = IpUtils.createSslContext(BaseApp.getAppContext());
        // Because the only connection spec is this TLS one, the client accepts https URLs only and
        // refuses cleartext http.
        tlsClient = builder
                .sslSocketFactory(config.sslFactory, config.trustManager)
                .connectionSpecs(Collections.singletonList(spec))
                .cookieJar(new CookieJar() {
                    // This parameter shadows the outer field, so the outer list is named as
                    // ApiManager.this.cookies.
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // The cookies are merged and saved under one lock, and hasSession
                        // re-enters that same lock. The whole list is written to the "absCookies"
                        // preference as JSON only once the session cookie is present; until then,
                        // cookies stay in memory only.
                        synchronized (ApiManager.this.cookies) {
                            addCookies(cookies);
                            if (hasSession()) {
                                PrefsUtil.putValue(BaseApp.getAppContext(), "absCookies", ApiConfig.gson.toJson(ApiManager.this.cookies));
                            }
                        }
                    }
                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        synchronized (cookies) {
                            return new ArrayList<>(cookies);
                        }
                    }
                })
                .build();
    }
    /**
     * Reads the JSON written by the TLS cookie jar and merges it into the list through addCookies.
     * With nothing stored, the default "" makes this skip parsing and start with no cookies.
     */
    private void restoreCookies() {
        String absCookies = (String) PrefsUtil.getValue(BaseApp.getAppContext(), "absCookies", "");
        // only whether cookies were stored is logged, the session values stay out of the log
        LogUtils.i(" add AbsCookies:" + !TextUtils.isEmpty(absCookies));
        if (!TextUtils.isEmpty(absCookies)) {
            // The anonymous TypeToken subclass keeps the generic type ArrayList<Cookie>, so Gson
            // builds Cookie objects and not plain maps.
            Type type = new TypeToken<ArrayList<Cookie>>() {
            }.getType();
            List<Cookie> listData = ApiConfig.gson.fromJson(absCookies, type);
            addCookies(listData);
        }
    }
    /**
     * Retrofit service for plain calls without an Rx adapter, on the default client.
     * initDefaultClient runs only on the first call after creation or after resetRxService, so the
     * keystore is loaded once per service instance.
     */
    public ApiFperfService getService() {
        if (null == service) {
            synchronized (ApiManager.class) {
                if (null == service) {
                    initDefaultClient();
                    service = new Retrofit.Builder()
                            .baseUrl(HostManager.getInstance().getHost())
                            .addConverterFactory(GsonConverterFactory.create())
                            .client(client)
                            .build()
                            .create(ApiFperfService.class);
                }
            }
        }
        return service;
    }
    /**
     * Rx-returning service on the TLS client, with the base URL read from HostManager at build
     * time. The host is captured here, so a host change needs resetRxService before later calls
     * use it.
     */
    public ApiService getRxService() {
        if (null == rxService) {
            synchronized (ApiManager.class) {
                if (null == rxService) {
                    initTlsClient();
                    String host = HostManager.getInstance().getHost();
                    rxService = new Retrofit.Builder()
                            .baseUrl(host)
                            .client(tlsClient)
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build()
                            .create(ApiService.class);
                }
            }
        }
        return rxService;
    }

    public String getUpdateInfoUrl() {
        return new StringBuffer(HostManager.getInstance().getHost())
                .append(UPDATE_INFO_PATH)
                .append("?channel=")
                .append(BaseApp.channel)
                .append("&device=")
                .append(ApiConfig.platform)
                .append("&org=")
                .append(ApiConfig.org)
                .toString();
    }
    /**
     * A session exists only when the list is non-empty and a cookie with the name "ABS_FOBWIFISS"
     * has been merged in. The name set is checked, not the cookie values.
     */
    public boolean hasSession() {
        synchronized (cookies) {
            return cookies.size() > 0 && cookieNames.contains("ABS_FOBWIFISS");
        }
    }
    /**
     * Closes the TLS client's pooled connections on a background thread through AsyncTaskRunner,
     * so the next request opens a fresh connection. It does nothing if the TLS client has not been
     * built yet.
     */
    public void resetConnections() {
        LogUtils.i("mConnectClient reset");
        AsyncTaskRunner.execute(new AsyncRunnable() {
            @Override
            public void run() {
                if (tlsClient != null) {
                    tlsClient.connectionPool().evictAll();
                }
            }

            @Override
            @NonNull
            public String getName() {
                return "reset belmemex client";
            }
        });
    }

    /**
     * A cookie replaces the stored one of the same name, as a renewed session does.
     */
    private void addCookies(List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            if (!cookieNames.add(cookie.name())) {
                for (Iterator<Cookie> it = this.cookies.iterator(); it.hasNext(); ) {
                    if (it.next().name().equals(cookie.name())) {
                        it.remove();
                    }
                }
            }
            this.cookies.add(cookie);
        }
    }
    /**
     * Clears the list and the name set together so hasSession returns false right away. Cookies
     * already saved in preferences are left as they are.
     */
    public void clearCookies() {
        synchronized (cookies) {
            cookies.clear();
            cookieNames.clear();
        }
    }
    /**
     * Listener callback from HostManager. It only clears the service references; the next
     * getService or getRxService call rebuilds its client and reads the current host. The old
     * client objects are not closed here.
     */
    @Override
    public void resetRxService() {
        rxService = null;
        service = null;
    }

    /**
     * Registers the route path with the logging interceptor's filter; the constructor uses it for
     * the route-info path.
     */
    private void skipBodyLog(String routePath) {
        loggingInterceptor.addFilter(routePath);
    }

    /**
     * Runs on every request of both clients before logging. Each standard parameter is added only
     * when the caller has not already put it in the URL and, except for width_height, only when
     * the app value is non-empty. realname and langue are added every time.
     */
    class QueryParamInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // Copies the request URL with the same scheme and host, so the parameters below are
            // added to the existing query.
            HttpUrl.Builder builder = request.url().newBuilder().scheme(request.url().scheme()).host(request.url().host());

            // One flag per standard parameter name, set when the incoming URL already has that
            // key, so a value passed by the caller is never overridden.
            boolean channel = false, org = false, device = false, mac = false, appVersion = false, packageName = false, widthHeight = false, uuid = false;
            for (String key : request.url().queryParameterNames()) {
                if (key.equals("channel")) {
                    channel = true;
                }
                if (key.equals("org")) {
                    org = true;
                }
                if (key.equals("device")) {
                    device = true;
                }
                if (key.equals("mac")) {
                    mac = true;
                }
                if (key.equals("app_version")) {
                    appVersion = true;
                }
                if (key.equals("package_name")) {
                    packageName = true;
                }
                if (key.equals("width_height")) {
                    widthHeight = true;
                }
                if (key.equals("uuid")) {
                    uuid = true;
                }
            }
            if (!channel && !TextUtils.isEmpty(BaseApp.channel)) {
                builder.addQueryParameter("channel", BaseApp.channel);
            }
            if (!org && !TextUtils.isEmpty(ApiConfig.org)) {
                builder.addQueryParameter("org", ApiConfig.org);
            }
            if (!device && !TextUtils.isEmpty(ApiConfig.platform)) {
                builder.addQueryParameter("device", ApiConfig.platform);
            }
            // MacInfo is checked for null first, so requests made before it is set go out without
            // the mac parameter.
            if(!mac && MacInfo.getInstance() != null && !TextUtils.isEmpty(MacInfo.getInstance().mac)){
                builder.addQueryParameter("mac", MacInfo.getInstance().mac);
            }
            if (!appVersion && !TextUtils.isEmpty(BaseApp.appVersion)) {
                builder.addQueryParameter("app_version", BaseApp.appVersion);
            }
            if (!packageName && !TextUtils.isEmpty(BaseApp.appSecret)) {
                builder.addQueryParameter("package_name", BaseApp.appSecret);
            }
            if (!widthHeight) {
                // Screen size in pixels as width "x" height, for example "1080x2340"; it is sent
                // even when the size has not been read before.
                builder.addQueryParameter("width_height", ScreenUtils.getScreenWidth(BaseApp.getAppContext()) + "x" + ScreenUtils.getScreenHeight(BaseApp.getAppContext()));
            }
            if (!uuid && !TextUtils.isEmpty(DeviceIdUtils.getDeviceId(BaseApp.getAppContext()))) {
                builder.addQueryParameter("uuid", DeviceIdUtils.getDeviceId(BaseApp.getAppContext()));
            }
            builder.addQueryParameter("realname", "true");
            // The language saved in preferences wins over the device locale, which is only the
            // default value.
            String language = (String) PrefsUtil.getValue(BaseApp.getAppContext(), "app_language", Locale.getDefault().getLanguage());

            // Only "en" maps to "en-US"; "zh" and every other language code map to "zh-Hans-CN".
            String currentLanguage = language.equals("en")?"en-US":(language.equals("zh")?"zh-Hans-CN":"zh-Hans-CN");

            builder.addQueryParameter("langue",currentLanguage);
            // The request is rebuilt with the same method and body and the new URL; header()
            // replaces any Authorization value the caller set with RspLogin.getAuthorization().
            return chain.proceed(request.newBuilder()
                    .method(request.method(), request.body())
                    .header("Authorization", RspLogin.getAuthorization())
                    .url(builder.build()).build());
        }
    }
}
