/*
 * Wraps the app's Retrofit API for the VPN client, exposing each endpoint as a static method that
 * either enqueues a single Call or composes several calls into an RxJava Observable handed to
 * ApiCallbacks. The connect path is the most involved: clickConnect builds an Observable that
 * loads or fetches the misc user info, checks account state, loads or fetches the line list, then
 * reuses a cached RspConnect or picks a line and requests a session for it. Login helpers chain a
 * login request into a misc-info fetch, and ensureLogin falls back from a cached login to cached
 * credentials to a fresh registration. Shared state lives outside this class: RspBase caches,
 * CacheManager, PrefsUtil values and ConnectionReporter counters are read and written along these
 * paths. syncRoutes runs two independent route requests whose results are written to proxy
 * configuration on a background task.
 */
package com.brivotra.shadowsocks.request;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.utils.thread.AsyncTaskRunner;
import com.tordevio.core.utils.thread.task.AsyncRunnable;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.log.LogUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.utils.ConfigUtils;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.R;
import com.brivotra.shadowsocks.api.ApiConfig;
import com.brivotra.shadowsocks.api.ApiFperfService;
import com.brivotra.shadowsocks.api.ApiManager;
import com.brivotra.shadowsocks.api.ApiService;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.entity.ReqCreateCharge;
import com.brivotra.shadowsocks.entity.ReqCreateCharge2;
import com.brivotra.shadowsocks.entity.ReqCreateOrder;
import com.brivotra.shadowsocks.entity.ReqEditPwd;
import com.brivotra.shadowsocks.entity.ReqForgetPassword;
import com.brivotra.shadowsocks.entity.ReqLogin;
import com.brivotra.shadowsocks.entity.ReqPlay;
import com.brivotra.shadowsocks.entity.ReqRegister;
import com.brivotra.shadowsocks.entity.ReqSetup;
import com.brivotra.shadowsocks.entity.RspAdsInfo;
import com.brivotra.shadowsocks.entity.RspAppInfo;
import com.brivotra.shadowsocks.entity.RspAppWall;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspCallingCode;
import com.brivotra.shadowsocks.entity.RspCheckQR;
import com.brivotra.shadowsocks.entity.RspClaimCharge;
import com.brivotra.shadowsocks.entity.RspConnect;
import com.brivotra.shadowsocks.entity.RspCreateCharge;
import com.brivotra.shadowsocks.entity.RspCreateOrder;
import com.brivotra.shadowsocks.entity.RspExpPlan;
import com.brivotra.shadowsocks.entity.RspForgetPassword;
import com.brivotra.shadowsocks.entity.RspFperf;
import com.brivotra.shadowsocks.entity.RspGoods;
import com.brivotra.shadowsocks.entity.RspInitQR;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.entity.RspLineFperf;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.entity.RspMenuInfo;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspNotificationList;
import com.brivotra.shadowsocks.entity.RspOrderList;
import com.brivotra.shadowsocks.entity.RspPlay;
import com.brivotra.shadowsocks.entity.RspRegister;
import com.brivotra.shadowsocks.entity.RspRouteInfo;
import com.brivotra.shadowsocks.entity.RspSms;
import com.brivotra.shadowsocks.entity.RspSponsors;
import com.brivotra.shadowsocks.entity.RspStsInfo;
import com.brivotra.shadowsocks.entity.RspUpdateInfo;
import com.brivotra.shadowsocks.entity.conf.ProxyAppInfo;
import com.brivotra.shadowsocks.model.AnalyticsManager;
import com.brivotra.shadowsocks.model.NetworkState;
import com.brivotra.shadowsocks.user.BindUser;
import com.brivotra.shadowsocks.user.UserManager;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.brivotra.shadowsocks.utils.TimeUtils;
import com.brivotra.shadowsocks.available.AvailableManager;
import com.brivotra.shadowsocks.line.CacheManager;
import com.brivotra.shadowsocks.report.ConnectionReporter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiRequests {

    /**
     * Error code treated as membership expiry: connectAndSubscribe embeds it in the error it
     * builds for an expired account, and doRequestSession compares a session error's code against
     * it to stop retrying. The field is public and non-final, so any reassignment changes both
     * places at once.
     */
    public static int membershipExpiredCode = 40021;

    /**
     * Like most public methods here, this builds a Call from ApiManager's service and passes it to
     * ApiCallbacks.enqueue with a tag string; the leading boolean is the same flag initEmail names
     * needLogin, and false is passed here.
     */
    public static void fetchAppWall(ApiCallbacks.ApiCallback<RspAppWall> callback) {
        Call<RspAppWall> appWall = ApiManager.getInstance().getRxService().getAppWall();
        ApiCallbacks.getInstance().enqueue(false,"getAppWall",appWall,callback);
    }

    public static void fetchCallingCodes(ApiCallbacks.ApiCallback<RspCallingCode> callback) {
        Call<RspCallingCode> callingCodes = ApiManager.getInstance().getRxService().getCallingCodes();
        ApiCallbacks.getInstance().enqueue(false,"getCallingCode",callingCodes,callback);
    }


    /**
     * Passes true for the needLogin flag, unlike the neighbouring catalogue fetches, with the
     * caller's type forwarded unchanged.
     */
    public static void fetchSts(String type,ApiCallbacks.ApiCallback<RspStsInfo> callback) {
        Call<RspStsInfo> rspStsInfo = ApiManager.getInstance().getRxService().getSts(type);
        ApiCallbacks.getInstance().enqueue(true,"getSts",rspStsInfo,callback);
    }

    /**
     * Sends ApiConfig.org and ApiConfig.platform alongside the caller's type, so the goods list
     * depends on the build's configured organisation and platform.
     */
    public static void fetchGoods(String type,ApiCallbacks.ApiCallback<RspGoods> callback) {
        Call<RspGoods> goods = ApiManager.getInstance().getRxService().getGoods(ApiConfig.org,type,ApiConfig.platform);
        ApiCallbacks.getInstance().enqueue(false,"goods",goods,callback);
    }

    /**
     * Hands the RspLogin straight to the callback; loginByTicket sends the same ReqLogin but
     * chains a misc-info fetch and reports RspMisInfo instead.
     */
    public static void loginWithTicket(String ticket,
                                       ApiCallbacks.ApiCallback<RspLogin> callback) {
        Call<RspLogin> login = ApiManager.getInstance().getRxService().login(new ReqLogin(ticket));
        ApiCallbacks.getInstance().enqueue(false,"login_ticket",login,callback);
    }

    public static void fetchMenuInfo(ApiCallbacks.ApiCallback<RspMenuInfo> callback) {
        Call<RspMenuInfo> menuInfo = ApiManager.getInstance().getRxService().getMenuInfo(ApiConfig.platform);
        ApiCallbacks.getInstance().enqueue(false,"getMenuInfo",menuInfo,callback);
    }

    /**
     * Fires two route requests in parallel that share the stored route version: the "cn-black"
     * response updates the proxy domain list, the stored version and the proxied apps, while the
     * "cn" response only rewrites the full domain list. Neither request waits on the other, so
     * they may finish in any order.
     */
    public static void syncRoutes() {
        // Defaults to "0" when no route version has been saved yet, which is what both requests
        // send on first run.
        final String version = (String) PrefsUtil.getValue(BaseApp.getAppContext(),
                "route_version", "0");
        ApiService service = ApiManager.getInstance().getRxService();
        // Retrofit delivers this callback on its own callback executor, so the heavier config
        // write is pushed to AsyncTaskRunner below rather than done inline.
        service.getRouteInfo("cn-black",version,ApiConfig.platform).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                final JsonObject body = response.body();
                // Only a non-null body whose "status" field equals "ok" is processed; any other
                // response is dropped silently.
                if (body != null && "ok".equals(body.get("status").getAsString())) {
                    try {
                        final RspRouteInfo routeInfo = ApiConfig.gson.fromJson(body, RspRouteInfo.class);
                        // Writes the direct domain list off the callback thread; an empty or
                        // missing list still calls configProxyList, with null, so the previous
                        // list is replaced rather than kept.
                        AsyncTaskRunner.execute(new AsyncRunnable() {
                            @Override
                            public void run() {
                                if (routeInfo != null && CollectionUtils.isNotEmpty(routeInfo.domains.directList)) {
                                    ConfigUtils.configProxyList(routeInfo.domains.directList);
                                } else {
                                    ConfigUtils.configProxyList(null);
                                }
                            }

                            @NonNull
                            @Override
                            public String getName() {
                                return "saveProxyList";
                            }
                        });
                        // The new version is saved only from the "cn-black" response, so the "cn"
                        // request always reuses whatever version this stored last.
                        PrefsUtil.putValue(BaseApp.getAppContext(),
                                "route_version", routeInfo.version);
                        ProxyAppInfo proxyAppInfo = CacheManager.getInstance().getProxyAppInfo();

                        // Both sets come from the same getter; the loop below reads currentApps
                        // and adds to newCurrentApps.
                        Set<String> currentApps = proxyAppInfo.getApps();
                        Set<String> newCurrentApps = proxyAppInfo.getApps();
                        // When the cached app set is null or the server sends no proxyList, the
                        // proxied and direct app lists in CacheManager are left unchanged.
                        if (currentApps != null &&
                                routeInfo.apps != null && !CollectionUtils.isEmpty(routeInfo.apps.proxyList)) {
                            // Adds each server proxy app not already in the current set; for
                            // example current {a, b} and server [b, c] yields {a, b, c}, so apps
                            // are only ever added here, never removed.
                            for (String app : routeInfo.apps.proxyList) {
                                boolean has = false;
                                for (String cApp : currentApps) {
                                    if (app.equals(cApp)) {
                                        has = true;
                                    }
                                }
                                if (!has) {
                                    newCurrentApps.add(app);
                                }
                            }
                            LogUtils.i("update proxy apps directList " + routeInfo.apps.directList);
                            // Stores the merged app set and replaces the direct-app list wholesale
                            // with the server's directList, then writes the object back through
                            // CacheManager.
                            proxyAppInfo.setApps(newCurrentApps);
                            proxyAppInfo.setDirectApps(routeInfo.apps.directList);
                            CacheManager.getInstance().setProxyApp(proxyAppInfo);
                        }
                    } catch (JsonSyntaxException ignore) {
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Failures are only logged; no callback or retry exists, so the old route
                // configuration stays in effect.
                LogUtils.w("syncRoute = " + t);
            }
        });

        // Same status check as above, but this response feeds configProxyListAll and touches
        // neither the stored version nor the app lists.
        service.getRouteInfo("cn",version,ApiConfig.platform).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body != null && "ok".equals(body.get("status").getAsString())) {
                    try {
                        final RspRouteInfo routeInfo = ApiConfig.gson.fromJson(body, RspRouteInfo.class);
                        AsyncTaskRunner.execute(new AsyncRunnable() {
                            @Override
                            public void run() {
                                if (routeInfo != null && CollectionUtils.isNotEmpty(routeInfo.domains.directList)) {
                                    ConfigUtils.configProxyListAll(routeInfo.domains.directList);
                                } else {
                                    ConfigUtils.configProxyListAll(null);
                                }
                            }

                            @NonNull
                            @Override
                            public String getName() {
                                return "saveConfig";
                            }
                        });
                    } catch (JsonSyntaxException ignore) {
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Identifies the device by the MAC held in MacInfo plus the platform string.
     */
    public static void fetchAppInfo(ApiCallbacks.ApiCallback<RspAppInfo> callback) {
        Call<RspAppInfo> appInfo = ApiManager.getInstance().getRxService().getAppInfo(MacInfo.getInstance().mac,ApiConfig.platform);
        ApiCallbacks.getInstance().enqueue(false,"appInfo",appInfo,callback);
    }



    public static void fetchInitQr(ApiCallbacks.ApiCallback<RspInitQR> callback) {
        Call<RspInitQR> rspInitQR = ApiManager.getInstance().getRxService().getInitQr();
        ApiCallbacks.getInstance().enqueue(false,"initQR",rspInitQR,callback);
    }

    /**
     * Sends needLogin true; the server session is what is being ended, and any local cache cleanup
     * is left to the callback.
     */
    public static void logout(ApiCallbacks.ApiCallback<RspBase> callback) {
        Call<RspBase> call = ApiManager.getInstance().getRxService().logout();
        ApiCallbacks.getInstance().enqueue(true,"logout",call,callback);
    }

    /**
     * Public callback form of the same ReqRegister request that requestRegister wraps as an
     * Observable for ensureLogin.
     */
    public static void register(ApiCallbacks.ApiCallback<RspRegister> callback) {
        ReqRegister reqRegister = new ReqRegister(MacInfo.getInstance());
        Call<RspRegister> register = ApiManager.getInstance().getRxService().register(reqRegister);
        ApiCallbacks.getInstance().enqueue(false,"register",register,callback);
    }

    /**
     * Delegates all logic to ensureLogin, so the callback receives either the cached login, a
     * login with cached credentials, or a register-then-login result.
     */
    public static void registerAndLogin(ApiCallbacks.ApiCallback<RspLogin> callback) {
        ApiCallbacks.getInstance().enqueue(false, "registerAndLogin", ensureLogin(), callback);
    }

    /**
     * Pages are fixed at 20 orders each; page is passed through unchanged.
     */
    public static void fetchOrders(ApiCallbacks.ApiCallback<RspOrderList> callback, int page) {
        Call<RspOrderList> orders = ApiManager.getInstance().getRxService().getOrders(20,page,MacInfo.getInstance().mac,ApiConfig.platform);
        ApiCallbacks.getInstance().enqueue(true,"getOrders",orders,callback);
    }

    /**
     * Uses requestLines so the same line request also serves the connect chain.
     */
    public static void fetchLines(ApiCallbacks.ApiCallback<RspLine> callback) {
        ApiCallbacks.getInstance().enqueue(true, "getLines",
                requestLines(), callback);
    }

    /**
     * Sends the country code, phone and SMS code as the ReqLogin and reports the raw RspLogin
     * without fetching misc info.
     */
    public static void loginWithPhone(String cc, String phone,
                                      String sms_code, ApiCallbacks.ApiCallback<RspLogin> callback) {
        Call<RspLogin> login = ApiManager.getInstance().getRxService().login(new ReqLogin(cc,phone,sms_code));
        ApiCallbacks.getInstance().enqueue(false,"login_phone_num",login,callback);
    }

    public static void fetchQrInfo(String qr_id, ApiCallbacks.ApiCallback<RspInitQR> callback) {
        Call<RspInitQR> qrInfo = ApiManager.getInstance().getRxService().getQrInfo(qr_id);
        ApiCallbacks.getInstance().enqueue(true,"getQRInfo",qrInfo,callback);
    }


    /**
     * Returns the cached misc info when it has a non-empty nick and is either unexpired or the app
     * is in offline mode; a missing cache, an empty nick, or an expired cache while online all
     * trigger a network fetch.
     */
    private static Observable<RspMisInfo> getMisInfoOrFetch() {
        RspMisInfo cache = RspBase.getCache(RspMisInfo.class);
        if (cache == null || TextUtils.isEmpty(cache.getNick())) {
            return requestMisInfo();
        } else {
            // In offline mode an expired cache is still served, which lets connect proceed past
            // this step without a network call.
            if (cache.isExpired() && ! BaseApp.offlineMode) {
                return requestMisInfo();
            } else {
                return Observable.just(cache);
            }
        }
    }

    /**
     * Shared by fetchLines and the connect chain; the device platform and MAC are sent as query
     * values.
     */
    private static Observable<RspLine> requestLines() {
        Call<RspLine> lines = ApiManager.getInstance().getRxService()
                .getLines(ApiConfig.platform,MacInfo.getInstance().mac);
        return ApiCallbacks.getInstance().toObservable(lines);

    }

    /**
     * Resolves a login in three tiers: an existing login returns the cached RspLogin with no
     * request, saved register credentials trigger a single email login, and otherwise the device
     * registers first and then logs in with the returned credentials.
     */
    private static Observable<RspLogin> ensureLogin() {
        if (RspLogin.isLogin()) {
            ConnectionReporter.getInstance().reportRegister();
            LogUtils.i("RspLogin getCache Success");
            // Returns the cached RspLogin directly; RspLogin.isLogin has already confirmed it, so
            // no network call is made.
            return Observable.just(RspBase.getCache(RspLogin.class));
        }
        final RspRegister cacheRegister = RspBase.getCache(RspRegister.class);
        // Both username and password must be non-empty to reuse them; either one empty falls
        // through to a fresh registration.
        if (cacheRegister != null && !TextUtils.isEmpty(cacheRegister.username)
                && !TextUtils.isEmpty(cacheRegister.password)) {
            ConnectionReporter.getInstance().reportRegister();
            LogUtils.i("RspRegister getCache Success");
            return requestLogin(ReqLogin.createByEmail(cacheRegister.username
                    , cacheRegister.password));
        }
        // Registration result decides the next step inside flatMap, so the login request is issued
        // only after the register response arrives.
        return requestRegister().flatMap(new Function<RspRegister, ObservableSource<RspLogin>>() {
            @Override
            public ObservableSource<RspLogin> apply(@NonNull RspRegister rspRegister) throws Exception {
                ConnectionReporter.getInstance().reportRegister();
                if (!rspRegister.isSuccess()) {
                    LogUtils.i("RspRegister not success ");
                    // Code 40007 records the device as already registered and merges the contact
                    // details from the response into the bound user, so the UI can offer the
                    // existing account.
                    if (rspRegister.code == 40007){
                        PrefsUtil.putValue(BaseApp.getAppContext(),
                                "IS_ALREADY_REGISTERED", true);
                        LogUtils.i("RspRegister 40007 Already registered ");
                        UserManager.getInstance().mergeBindUser(new BindUser(rspRegister.cc,rspRegister.phone,rspRegister.email));
                    }
                    // Every failed registration ends in this error, 40007 included, carrying the
                    // please_login message so the user is sent to log in manually.
                    return Observable.error(new Throwable(ApiCallbacks.errorPrefix + "fob-1086", new Throwable(ResourceUtils.getString(R.string.please_login))));
                } else {
                    // Clears the already-registered flag and caches the new credentials before
                    // logging in, so a later ensureLogin can take the cached-credentials tier.
                    PrefsUtil.putValue(BaseApp.getAppContext(),
                            "IS_ALREADY_REGISTERED", false);
                    rspRegister.setCache();
                    return requestLogin(ReqLogin.createByEmail(rspRegister.username
                            , rspRegister.password));
                }
            }
        });
    }

    /**
     * Builds the registration body from the current MacInfo, the same way register does.
     */
    private static Observable<RspRegister> requestRegister() {
        ReqRegister reqRegister = new ReqRegister(MacInfo.getInstance());
        Call<RspRegister> register = ApiManager.getInstance().getRxService().register(reqRegister);
        return ApiCallbacks.getInstance().toObservable(register);
    }

    /**
     * Chains ticket login into a misc-info fetch, so the callback receives user info rather than
     * the login response.
     */
    public static void loginByTicket(String ticket, ApiCallbacks.ApiCallback<RspMisInfo> callback) {
        ApiCallbacks.getInstance().enqueue(false, "ticketLoginAndReflashMisInfo",
                loginByTicketThenFetchMisInfo(ticket), callback);
    }


    /**
     * Patches the charge with "true" and an empty second value, plus the device MAC and platform.
     */
    public static void claimCharge(int chargeId, ApiCallbacks.ApiCallback<RspClaimCharge> callback) {
        Call<RspClaimCharge> charge = ApiManager.getInstance().getRxService()
                                        .patchCharge(chargeId,"true","",
                                                MacInfo.getInstance().mac,ApiConfig.platform);
        ApiCallbacks.getInstance().enqueue(true,"patchCharge",charge,callback);
    }

    /**
     * Requires login; the caller builds the whole order body.
     */
    public static void createOrder(ReqCreateOrder reqCreateOrder, ApiCallbacks.ApiCallback<RspCreateOrder> callback) {
        Call<RspCreateOrder> order = ApiManager.getInstance().getRxService().createOrder(reqCreateOrder);
        ApiCallbacks.getInstance().enqueue(true,"createOrder",order,callback);
    }

    /**
     * Sends the email variant of ReqForgetPassword with the three remaining fields left as empty
     * strings.
     */
    public static void forgetPassword(String email,ApiCallbacks.ApiCallback<RspForgetPassword> callback) {
        Call<RspForgetPassword> rspForgetPasswordCall = ApiManager.getInstance().getRxService()
                .forgetPassword(new ReqForgetPassword("email",email,"","",""));
        ApiCallbacks.getInstance().enqueue(false,"forgetPassword",rspForgetPasswordCall
                ,callback);
    }

    /**
     * Resets the password of the account with this phone; the SMS code is the one sent to it.
     */
    public static void resetPasswordBySms(String cc, String phone, String smsCode, String password,
                                          ApiCallbacks.ApiCallback<RspForgetPassword> callback) {
        Call<RspForgetPassword> call = ApiManager.getInstance().getRxService()
                .forgetPassword(ReqForgetPassword.byPhone(cc, phone, smsCode, password));
        ApiCallbacks.getInstance().enqueue(false, "resetPasswordBySms", call, callback);
    }

    /**
     * Always hits the network; getMisInfoOrFetch decides when this is needed instead of the cache.
     */
    private static Observable<RspMisInfo> requestMisInfo() {
        Call<RspMisInfo> misInfo = ApiManager.getInstance().getRxService().getMisInfo();
        return ApiCallbacks.getInstance().toObservable(misInfo);
    }

    /**
     * Defers the session request until subscription; each subscriber triggers a fresh
     * doRequestSession, with the recommend flag set only for the auto line id.
     */
    private static Observable<RspConnect> requestConnect(final int connectId) {
        return Observable.create(new ObservableOnSubscribe<RspConnect>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<RspConnect> emitter) throws Exception {
                doRequestSession(connectId, emitter, isAutoConnect(connectId));
            }
        });
    }




    /**
     * Wraps the single action value in a map that becomes the request body.
     */
    public static void postExpPlan(String action,ApiCallbacks.ApiCallback<RspExpPlan> callback) {
        ApiService apiService = ApiManager.getInstance().getRxService();
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("action",action);
        Call<RspExpPlan> rspExpPlanCall = apiService.postExpPlan(hashMap);
        ApiCallbacks.getInstance().enqueue(false, "postExpPlan"
                ,rspExpPlanCall,callback);
    }

    /**
     * Unlike fetchFperf, this goes through the regular API service rather than the per-host fperf
     * service.
     */
    public static void fetchFperfLines(ApiCallbacks.ApiCallback<RspLineFperf> callback) {
        Call<RspLineFperf> fperfLine = ApiManager.getInstance().getRxService().getFperfLine();
        ApiCallbacks.getInstance().enqueue(false,"getFprefLine",fperfLine,callback);
    }


    /**
     * Also used by syncOrder, so any change to the flag or source affects both.
     */
    public static void fetchMisInfo(ApiCallbacks.ApiCallback<RspMisInfo> callback) {
        ApiCallbacks.getInstance().enqueue(true, "getMisInfo",
                requestMisInfo(), callback);
    }

    /**
     * Brings the account's purchase state up to date once the store and the server may have
     * disagreed (the server reports a subscription the device's store does not show, or a
     * restored purchase has just been verified): the server keeps the orders and the paid time,
     * and the app reads them back through the misc info (expire_at,
     * google_subscription_status), which is fetched again and cached. On success a NetworkState
     * is posted so that open screens redraw the account; the order list fetches its own pages
     * when opened. callback may be null.
     */
    public static void syncOrder(final ApiCallbacks.ApiCallback<RspMisInfo> callback) {
        // Posts the NetworkState event before forwarding success, so subscribers redraw even when
        // the caller passes no callback.
        fetchMisInfo(new ApiCallbacks.ApiCallback<RspMisInfo>() {
            @Override
            public void onSuccess(RspMisInfo result) {
                EventBus.getDefault().post(new NetworkState());
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(ApiError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Passes page, type and platform through unchanged.
     */
    public static void fetchSponsors(int page,String type,ApiCallbacks.ApiCallback<RspSponsors> callback) {
        Call<RspSponsors> sponsors = ApiManager.getInstance().getRxService().getSponsors(page,type,ApiConfig.platform);
        ApiCallbacks.getInstance().enqueue(false,"getSponsorsr",sponsors,callback);
    }


    /**
     * Reports a TV client only when the platform is "tv" and the current login is a JWT one; all
     * other cases send 0.
     */
    private static Observable<RspLine> requestLinesForNode() {
        String proto = CacheManager.getInstance().getModeName();
        int isTv = 0;
        // With platform "tv" but a non-JWT login, isTv stays 0.
        if (ApiConfig.platform.equals("tv") && ReqLogin.isJwt()) {
            isTv = 1;
        }
        LogUtils.i("click node need to reqLines ");
        Call<RspLine> linesByNode =
                ApiManager.getInstance().getRxService().getLinesByNode(ApiConfig.mode, isTv, 1, proto);
        return ApiCallbacks.getInstance().toObservable(linesByNode);
    }

    /**
     * Uses login mode 1, meaning phone login; the SMS code fills the password slot, so
     * loginByModeThenFetchMisInfo caches the phone and SMS code as the register credentials.
     */
    public static void loginPhoneAndRefreshMisInfo(String icode, String phone,
                                                   String sms_code, ApiCallbacks.ApiCallback<RspMisInfo> callback) {
        ApiCallbacks.getInstance().enqueue(false, "phoneLoginAndReflashMisInfo",
                loginByModeThenFetchMisInfo(1, icode, phone, sms_code), callback);
    }

    /**
     * Sends the new password as a single-entry map.
     */
    public static void setPassword(String password,ApiCallbacks.ApiCallback<RspBase> callback) {
        ApiService apiService = ApiManager.getInstance().getRxService();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("password",password);
        Call<RspBase> call = apiService.setPassword(hashMap);
        ApiCallbacks.getInstance().enqueue(false, "setPwdReq", call, callback);
    }


    /**
     * Requires login and returns the created charge to the caller.
     */
    public static void createCharge(ReqCreateCharge reqCreateCharge,
                                    ApiCallbacks.ApiCallback<RspCreateCharge> callback) {
        Call<RspCreateCharge> charge = ApiManager.getInstance().getRxService()
                                        .createCharge(reqCreateCharge);
        ApiCallbacks.getInstance().enqueue(true,"createCharge",charge,callback);
    }

    /**
     * Reuses the cached RspConnect when it has a config, is younger than 11 hours, and either the
     * request is for auto-connect or the cached line matches the requested id; every other case
     * requests a new session.
     */
    private static Observable<RspConnect> getConnectCache(int connectId) {
        final RspConnect rspConnect_cache = RspBase.getCache(RspConnect.class);
        if (rspConnect_cache != null && rspConnect_cache.config != null) {
            // The limit is 3600000 ms times 11, computed as long, which is 39,600,000 ms or 11
            // hours; a cache written 12 hours ago is discarded.
            if(TimeUtils.getCurrentTime() - rspConnect_cache.getCacheTime() > 3600000 * 11L){
                LogUtils.i("click node RspConnect cacheTime  timeout");
                return requestConnect(connectId);
            }else{
                //判断自动
                if (isAutoConnect(connectId)) {
                    // Auto-connect accepts the cached session whatever line it belongs to.
                    LogUtils.i("click node RspConnect use cache ");
                    return Observable.just(rspConnect_cache);
                }
                // A manual choice reuses the cache only for the same line id; picking a different
                // line forces a new session.
                if (connectId == rspConnect_cache.getLineId()) {
                    LogUtils.i("click node RspConnect use cache ");
                    return Observable.just(rspConnect_cache);
                }
                //重新获取
                LogUtils.i("click node RspConnect need change");
                return requestConnect(connectId);
            }
        }

        // A missing cache or one without a config always leads to a new session request.
        LogUtils.i("click node RspConnect cache null");
        return requestConnect(connectId);
    }

    /**
     * Unlike the phone-mode login, this SMS login does not cache any credentials on success.
     */
    public static void smsLoginAndRefreshMisInfo(String icode, String phone, String sms_code, ApiCallbacks.ApiCallback<RspMisInfo> callback) {
        ApiCallbacks.getInstance().enqueue(false, "smsLoginAndReflashMisInfo", loginBySmsThenFetchMisInfo(icode, phone, sms_code), callback);
    }

    public static void fetchAds(ApiCallbacks.ApiCallback<RspAdsInfo> callback) {
        Call<RspAdsInfo> adsCall = ApiManager.getInstance().getRxService().getAds();
        ApiCallbacks.getInstance().enqueue(false,"getAds",adsCall,callback);
    }

    public static void fetchExpPlan(ApiCallbacks.ApiCallback<RspExpPlan> callback) {
        Call<RspExpPlan> expPlanCall = ApiManager.getInstance().getRxService().getExpPlan();
        ApiCallbacks.getInstance().enqueue(false,"getExpPlan",expPlanCall,callback);
    }

    /**
     * Goes to the same createCharge endpoint as createCharge, passing the other request type, so
     * only the body shape differs.
     */
    public static void createChargeV2(ReqCreateCharge2 reqCreateCharge2,
                                    ApiCallbacks.ApiCallback<RspCreateCharge> callback) {
        Call<RspCreateCharge> charge2 = ApiManager.getInstance().getRxService().
                                            createCharge(reqCreateCharge2);
        ApiCallbacks.getInstance().enqueue(true,"createCharge2",charge2,callback);
    }

    /**
     * A line id equal to CacheManager.AUTO_LINE_ID means the user asked for automatic line
     * selection.
     */
    public static boolean isAutoConnect(int connectId) {
        return connectId == CacheManager.AUTO_LINE_ID;
    }

    /**
     * Picks the line to connect to. The id -1 means auto-connect. Without a cached line list, this
     * returns CacheManager's autoLine.
     */
    private static LineInfo chooseLine(int connectId) {
        RspLine rspLine = RspBase.getCache(RspLine.class);
        if (rspLine == null) {
            return CacheManager.getInstance().autoLine;
        }
        List<LineInfo> lines = rspLine.lines;
        if (isAutoConnect(connectId)) {//线路id  == -1 的话就是自动化
            // In go mode only WebSocket lines qualify; otherwise a line qualifies when
            // AvailableManager reports a positive result for its address.
            boolean websocket = CacheManager.getInstance().isGoMode();
            if (!CollectionUtils.isEmpty(lines)) {
                for (LineInfo info : lines) {
                    if (websocket) {
                        if (info.isWebSocket()) {
                            return info;
                        }
                    } else {
                        // The first qualifying line in list order wins, so list order from the
                        // server sets the priority.
                        if (AvailableManager.getInstance().getResultCode(info.ipaddr) > 0) {
                            return info;
                        }
                    }
                }
                LogUtils.w("auto connect getConnectLine all un available and get first line ");
                // When no line qualifies, the first line is used anyway rather than failing.
                return lines.get(0);
            } else {
                return CacheManager.getInstance().autoLine;
            }
        } else {
            //线路id  != -1 的话直接一一匹配
            for (LineInfo info : lines) {
                // Manual selection matches on the exact line id.
                if (connectId == info.id) {
                    return info;
                }
            }
        }
        // An unknown manual id falls back to auto selection; that branch returns on every path, so
        // the recursion is one level deep.
        return chooseLine(CacheManager.AUTO_LINE_ID);
    }

    /**
     * Uses a raw ApiCallback, so the RspSms type is not checked at the callback.
     */
    public static void fetchSmsCode(String icode,String phone,String useType,ApiCallbacks.ApiCallback callback) {
        Call<RspSms> smsCall = ApiManager.getInstance().getRxService().getSmsCode(icode,phone,useType);
        ApiCallbacks.getInstance().enqueue(false,"getSmsCode",smsCall,callback);
    }

    /**
     * Sends the line address with the device MAC and platform when checking the charge's state.
     */
    public static void checkCharge(int chargeId, String lineIpaddr, ApiCallbacks.ApiCallback<RspCreateCharge> callback) {
        Call<RspCreateCharge> charge = ApiManager.getInstance().getRxService().checkCharge(chargeId,
                                        MacInfo.getInstance().mac,ApiConfig.platform,lineIpaddr);
        ApiCallbacks.getInstance().enqueue(true,"checkCharge",charge,callback);
    }

    /**
     * Builds the login body from MacInfo with the email and password, and reports the raw
     * RspLogin.
     */
    public static void login(String email,String password,ApiCallbacks.ApiCallback<RspLogin> callback) {

        Call<RspLogin> login = ApiManager.getInstance().getRxService().login
                (new ReqLogin(MacInfo.getInstance(),email,password));
        ApiCallbacks.getInstance().enqueue(false,"login",login,callback);
    }

    /**
     * Pages are fixed at 20 notifications, matching fetchOrders.
     */
    public static void fetchNotifications(ApiCallbacks.ApiCallback<RspNotificationList> callback, int page) {
        Call<RspNotificationList> notifications = ApiManager.getInstance().getRxService().
                getNotifications(20,page,MacInfo.getInstance().mac,ApiConfig.platform);
        ApiCallbacks.getInstance().enqueue(false,"getNotifications",notifications,callback);
    }

    /**
     * Confirms a pending QR login by id with the fixed action "confirm".
     */
    public static void confirmQrLogin(String id, ApiCallbacks.ApiCallback<RspBase> callback) {
        Call<RspBase> login = ApiManager.getInstance().getRxService().confirmQrLogin(id,"confirm");
        ApiCallbacks.getInstance().enqueue(true,"confirmQRLogin",login,callback);
    }

    public static void checkUpdate(ApiCallbacks.ApiCallback<RspUpdateInfo> callback) {
        Call<RspUpdateInfo> rspUpdateInfoCall = ApiManager.getInstance().getRxService().checkUpdate();
        ApiCallbacks.getInstance().enqueue(false,"checkUpdate",rspUpdateInfoCall,callback);
    }

    /**
     * Thin wrapper over requestEditPassword.
     */
    private static Observable<RspBase> editPassword(ReqEditPwd reqEditPwd) {
        return requestEditPassword(reqEditPwd);
    }

    /**
     * Common login Observable used by ensureLogin and all three login-then-misc-info chains.
     */
    private static Observable<RspLogin> requestLogin(ReqLogin reqLogin) {
        Call<RspLogin> login = ApiManager.getInstance().getRxService().login(reqLogin);
        return ApiCallbacks.getInstance().toObservable(login);
    }

    public static void checkQr(String qr_id, ApiCallbacks.ApiCallback<RspCheckQR> callback) {
        Call<RspCheckQR> rspCheckQRCall = ApiManager.getInstance().getRxService().checkQr(qr_id);
        ApiCallbacks.getInstance().enqueue(false,"checkQR",rspCheckQRCall,callback);
    }

    /**
     * Wraps connectAndSubscribe so the whole connect chain starts only when ApiCallbacks
     * subscribes.
     */
    private static Observable<RspConnect> createConnectObservable(final int connectId) {
        return Observable.create(new ObservableOnSubscribe<RspConnect>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<RspConnect> emitter) throws Exception {
                connectAndSubscribe(connectId, emitter);
            }
        });
    }


    /**
     * Subscribes an inner chain and forwards its single result or error to the outer emitter.
     * Steps run in order: misc info (cached or fetched), account checks, line list (cached or
     * fetched), then getConnectCache; any step returning an error skips the rest.
     */
    private static void connectAndSubscribe(final int connectId, final ObservableEmitter<RspConnect> emitter) {
        getMisInfoOrFetch().flatMap(new Function<RspMisInfo, ObservableSource<RspLine>>() {
            @Override
            public ObservableSource<RspLine> apply(@NonNull RspMisInfo rspMisInfo)
                                                throws Exception {
                // Account-check errors are built as this prefix plus "fob" plus a code, with the
                // user-facing text as the cause.
                final int codePrefix = ApiCallbacks.errorCodePrefix;
                // A failed misc-info response stops the chain with the server's code and error
                // text.
                if (!rspMisInfo.isSuccess()) {
                    LogUtils.w("click node getUserInfo but no success");
                    return Observable.error(new Throwable(codePrefix + "fob" + rspMisInfo.code,
                            new Throwable(rspMisInfo.error)));
                } else {
                    // A successful response is cached before the checks run, so a later connect
                    // reuses it even if a check below fails now.
                    rspMisInfo.setCache();

                    AnalyticsManager.getInstance().logScreen(String.valueOf(rspMisInfo.user_id));

                    // An expired account is rejected only when online, using
                    // membershipExpiredCode; in offline mode it continues.
                    if (rspMisInfo.isExpired() && !BaseApp.offlineMode) {
                        LogUtils.i("click node getUserInfo but EXPIRED ");
                        return Observable.error(new Throwable(codePrefix + "fob" + membershipExpiredCode,
                                new Throwable(BaseApp.getAppContext().getString(R.string.expired))));
                    }
                    // Without real-name status or its grace period the user must bind a phone;
                    // password-login accounts get code -1087, others -1089, with the same message.
                    if (!rspMisInfo.is_realname && !rspMisInfo.isRealnameGrace()) {
                        if (RspMisInfo.isPswLogin()) {
                            return Observable.error(new Throwable(codePrefix + "fob-1087",
                                    new Throwable(ResourceUtils.getString(R.string.please_bind_phone))));
                        } else {
                            return Observable.error(new Throwable(codePrefix + "fob-1089",
                                    new Throwable(ResourceUtils.getString(R.string.please_bind_phone))));
                        }
                    }
                    // Password-login accounts without a password set get code -1088, which is
                    // checked only after the real-name check passes.
                    if ((RspMisInfo.isPswLogin() && !rspMisInfo.password_setup)) {
                        return Observable.error(new Throwable(
                                codePrefix + "fob-1088", new Throwable(
                                ResourceUtils.getString(R.string.please_bind_pwd))));
                    }
                }

                // Posted once all account checks pass, before the line list is loaded.
                EventBus.getDefault().post(new NetworkState());

                ConnectionReporter.getInstance().reportGetMiscInfo();
                final RspLine cacheRspLine = RspBase.getCache(RspLine.class);

                // On TV the cached line list is trusted for one minute only; once older, the cache
                // is cleared and fetched again.
                if(cacheRspLine != null && ApiConfig.platform.equals("tv")){
                    final long reflash_time = cacheRspLine.getReflash_time();
                    // The limit is 1 * 60 * 1000 = 60,000 ms; a list refreshed 90 seconds ago is
                    // refetched.
                    if(TimeUtils.getCurrentTime() - reflash_time > 1 * 60 * 1000){
                        LogUtils.i(" tv端，检查线路列表的请求时间，超过1分钟的话，重新请求，清一下缓存, RspBase.clear(RspLine.class) ");

                        RspBase.clear(RspLine.class);
                        return requestLines();
                    }
                }

                // Elsewhere a successful cached list with at least one line is reused; an empty or
                // failed cache leads to a new request.
                if (cacheRspLine != null && cacheRspLine.isSuccess() && !CollectionUtils.isEmpty(cacheRspLine.lines)) {
                    LogUtils.i("RspLine getCache Success");
                    return Observable.just(cacheRspLine);
                }
                return requestLines();
            }
        })
                .flatMap(new Function<RspLine, ObservableSource<RspConnect>>() {
                    @Override
                    public ObservableSource<RspConnect> apply(@NonNull RspLine rspLine) throws Exception {
                        // A failed line response stops the chain with its server code and the
                        // get_lines_failed message.
                        if (!rspLine.isSuccess()) {
                            LogUtils.w("click node reqLines RspLine but not success ");
                            return Observable.error(new Throwable(String.valueOf(rspLine.code),
                                    new Throwable(BaseApp.getAppContext().getString(
                                            R.string.get_lines_failed))));
                        }

                        ConnectionReporter.getInstance().reportGetLines();
                        // Lines are now cached or fresh, so getConnectCache and chooseLine can
                        // read RspLine from the cache.
                        return getConnectCache(connectId);
                    }
                })
                .subscribe(new Observer<RspConnect>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull RspConnect rspConnect) {
                        if (emitter != null) {
                            emitter.onNext(rspConnect);
                            emitter.onComplete();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if (emitter != null) {
                            emitter.onError(e);
                            emitter.onComplete();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }


    public static void initEmail(ReqSetup reqSetup,ApiCallbacks.ApiCallback<RspBase> callback) {
        Call<RspBase> call = ApiManager.getInstance().getRxService().setup(reqSetup);
        // Only the "register" setup action is sent without login; every other action requires it.
        boolean needLogin = !reqSetup.action.equals("register");
        ApiCallbacks.getInstance().enqueue(needLogin,"initEmail",call,callback);
    }


    /**
     * Picks a line and requests a session for it, settling the outer emitter with the result.
     * recommend is true on the first auto-connect attempt and false on retries and manual choices;
     * auto-connect retries through this same method on ordinary errors.
     */
    private static void doRequestSession(final int connectId,
                                         final ObservableEmitter<RspConnect> emitter,
                                         final boolean recommend) {
        // Choosing the line reads the cached line list, so it reflects the latest availability
        // results at each retry.
        final LineInfo lineInfo = chooseLine(connectId);
        if (lineInfo != null && !TextUtils.isEmpty(lineInfo.ipaddr)) {
            // For a manual or retried pick the chosen line is reported now; for a recommended pick
            // the server decides the line, so reporting waits for the response.
            if (!recommend) {
                ConnectionReporter.getInstance().fillLineInfo(lineInfo);
            }
            LogUtils.i("click node get session and lineInfo is =  " + lineInfo + " | isAuto = "
                    + isAutoConnect(connectId) + "| recommend = " + recommend);

            // Session requests always require login; the reply goes to the callback below rather
            // than straight to the emitter.
            ApiCallbacks.getInstance().enqueue(true, "getSession",
                    requestSessionObservable(lineInfo, recommend), new ApiCallbacks.ApiCallback<RspConnect>() {
                @Override
                public void onError(ApiError error) {
                    // A null error is only logged and the emitter is left unsettled.
                    if (error == null) {
                        LogUtils.w("click node get session onError but null");
                        return;
                    }
                    int code = error.getCode();

                    LogUtils.w("click node get session onError  => " + error);

                    String showError = "get session error";
                    if (!TextUtils.isEmpty(error.getMessage())) {
                        showError = error.getMessage();
                    }

                    // A login-required code or message logs the user out locally and fails without
                    // retrying.
                    if (code == ApiCallbacks.CODE_REQUIRE_LOGIN || showError.equals("Require login")) {
                        UserManager.getInstance().logout();
                        emitter.onError(new Throwable(error.getErrorDetail(), new Throwable(showError)));
                        emitter.onComplete();
                        return;
                    } else if (code == membershipExpiredCode || showError.equals("Membership Expired")) {
                        emitter.onError(new Throwable(error.getErrorDetail(), new Throwable(showError)));
                        emitter.onComplete();
                        return;
                    } else {
                        // Other errors retry only for auto-connect; a manual line fails straight
                        // away.
                        if (ApiRequests.isAutoConnect(connectId)) {
                            final int errorTimes = ConnectionReporter.getMode();
                            // The retry counter lives in ConnectionReporter's mode; starting from
                            // 0, the counts 0, 1 and 2 each retry and raise it, and a failure seen
                            // at 3 reports the error.
                            if (errorTimes < 3) {
                                LogUtils.w("errorTimes " + errorTimes + " | and do doRequestSession ID_AUTO");
                                ApiRequests.doRequestSession(connectId, emitter, false);
                                ConnectionReporter.setMode(errorTimes + 1);
                            } else {
                                LogUtils.w("errorTimes over 10 times and callback error");
                                emitter.onError(new Throwable(error.getErrorDetail(), new Throwable(showError)));
                                emitter.onComplete();
                            }
                        } else {
                            LogUtils.w("not auto id and  callback error");
                            emitter.onError(new Throwable(error.getErrorDetail(), new Throwable(showError)));
                            emitter.onComplete();
                        }
                    }
                }

                @Override
                public void onSuccess(RspConnect rspConnect) {
                    LogUtils.i("click node get session success lineId = " + rspConnect.lineId);
                    // Records the session for the line the server returned, which may differ from
                    // the requested one when the request was a recommendation.
                    CacheManager.getInstance().setConnectedLine(rspConnect.lineId, rspConnect.session);
                    // For a recommendation the server's line is reported, with full info when
                    // CacheManager knows the line and only its id otherwise.
                    if (recommend) {
                        LineInfo currentLineInfo =
                                CacheManager.getInstance().findLine(rspConnect.lineId);
                        if (currentLineInfo != null) {
                            ConnectionReporter.getInstance().fillLineInfo(currentLineInfo);
                        } else {
                            ConnectionReporter.getInstance().setLineId(rspConnect.lineId);
                        }
                    }
                    emitter.onNext(rspConnect);
                    emitter.onComplete();
                }
            });
        } else {
            // A missing line or one with an empty address fails with Integer.MIN_VALUE as the code
            // text and the no_more_lines message.
            LogUtils.i("click node get session but lineInfo error => " + lineInfo);
            emitter.onError(new Throwable(String.valueOf(Integer.MIN_VALUE),
                    new Throwable(BaseApp.getAppContext().getString(R.string.no_more_lines))));
        }
    }

    /**
     * Requires login and passes the caller's ReqPlay through.
     */
    public static void play(ReqPlay reqPlay, ApiCallbacks.ApiCallback<RspPlay> callback) {
        Call<RspPlay> play = ApiManager.getInstance().getRxService().play(reqPlay);
        ApiCallbacks.getInstance().enqueue(true,"play",play,callback);
    }


    private static Observable<RspBase> requestEditPassword(ReqEditPwd reqEditPwd) {
        Call<RspBase> call = ApiManager.getInstance().getRxService().editPassword(reqEditPwd);
        return ApiCallbacks.getInstance().toObservable(call);
    }

    /**
     * Despite the tag, only the password edit is sent; no login request follows in this chain.
     */
    public static void editPasswordAndLogin(ReqEditPwd reqEditPwd, ApiCallbacks.ApiCallback<RspBase> callback) {
        ApiCallbacks.getInstance().enqueue(true, "editPasswordAndLogin", editPassword(reqEditPwd), callback);
    }

    /**
     * Shared by account login (mode 2, email) and phone login (any other mode, using icode); on
     * success it caches username and password as register credentials and then fetches misc info.
     */
    private static Observable<RspMisInfo> loginByModeThenFetchMisInfo(final int mode, final String icode,
                                                              final String username, final String password) {
        return requestLogin(mode == 2 ? ReqLogin.createByEmail(username, password) :
                ReqLogin.createByPhone(icode, username, password))
                .flatMap(new Function<RspLogin, ObservableSource<RspMisInfo>>() {
                    @Override
                    public ObservableSource<RspMisInfo> apply(@NonNull RspLogin rspLogin) throws Exception {
                        if (rspLogin.isSuccess()) {
                            // Caching here is what lets ensureLogin later log in again without
                            // user input.
                            RspRegister.setCache(username, password);
                            return requestMisInfo();
                        } else {
                            return Observable.error(new Throwable(String.valueOf(rspLogin.code),
                                    new Throwable(rspLogin.error)));
                        }
                    }
                });
    }

    /**
     * Logs in with the SMS code and then fetches misc info; a failed login becomes an error
     * carrying the server code and message.
     */
    private static Observable<RspMisInfo> loginBySmsThenFetchMisInfo(final String cc, final String phone, final String smsCode) {
        return requestLogin(new ReqLogin(cc, phone, smsCode))
                .flatMap(new Function<RspLogin, ObservableSource<RspMisInfo>>() {
                    @Override
                    public ObservableSource<RspMisInfo> apply(@NonNull RspLogin rspLogin) throws Exception {
                        if (rspLogin.isSuccess()) {
                            return requestMisInfo();
                        } else {
                            return Observable.error(new Throwable(String.valueOf(rspLogin.code),
                                    new Throwable(rspLogin.error)));
                        }
                    }
                });
    }

    /**
     * Same shape as the SMS chain, using the ticket login body.
     */
    private static Observable<RspMisInfo> loginByTicketThenFetchMisInfo(final String ticket) {
        return requestLogin(new ReqLogin(ticket))
                .flatMap(new Function<RspLogin, ObservableSource<RspMisInfo>>() {
                    @Override
                    public ObservableSource<RspMisInfo> apply(@NonNull RspLogin rspLogin) throws Exception {
                        if (rspLogin.isSuccess()) {
                            return requestMisInfo();
                        } else {
                            return Observable.error(new Throwable(String.valueOf(rspLogin.code),
                                    new Throwable(rspLogin.error)));
                        }
                    }
                });
    }

    /**
     * Mode 2 selects email login, so the empty icode is ignored.
     */
    public static void accountLoginAndRefreshMisInfo(String email, String password, ApiCallbacks.ApiCallback<RspMisInfo> callback) {
        ApiCallbacks.getInstance().enqueue(false, "accountLoginAndReflashMisInfo",
                loginByModeThenFetchMisInfo(2, "", email, password), callback);
    }



    /**
     * Entry point of the connect flow: records the strategy, reports register and login steps when
     * already logged in, then runs the deferred connect chain with login required.
     */
    public static void clickConnect(int connectId, final ApiCallbacks.ApiCallback<RspConnect> callback) {
        // The second argument is false here; requestSessionObservable sets it to true when the
        // server is asked to recommend a line.
        ConnectionReporter.getInstance().setStrategy(isAutoConnect(connectId), false);
        if (RspLogin.isLogin()) {
            LogUtils.i("click node  and has login");
            ConnectionReporter.getInstance().reportRegister();
            ConnectionReporter.getInstance().reportLogin();
        }

        // The connect chain starts only when ApiCallbacks subscribes to this Observable.
        ApiCallbacks.getInstance().enqueue(true, "clickConnect",
                createConnectObservable(connectId), callback);
    }




    /**
     * Builds the connect request for a chosen line; the line id is inserted into
     * LINE_CONNECT_PATH, and the body carries protocol, recommendation flag, available line ids,
     * device, MAC and optionally supported methods.
     */
    private static Observable<RspConnect> requestSessionObservable(LineInfo lineInfo, boolean isRecommend) {
        if (lineInfo == null) {
            LogUtils.e("click node  requestSessionObservableByLineInfo but line is null");
            return Observable.error(new Throwable("Line is null"));
        }
        // Marks the strategy as a recommendation in ConnectionReporter before the request goes
        // out.
        if (isRecommend) {
            ConnectionReporter.getInstance().setStrategy(true, true);
        }
        String proto = CacheManager.getInstance().getModeName();
        LogUtils.i("click node  proto " + proto + " | recommend = " + isRecommend);
        HashMap<String, Object> info = new HashMap<>();
        info.put("proto", proto);
        info.put("recommendLine", isRecommend);
        // The "SSW" protocol sends an empty available-line array; every other protocol sends
        // AvailableManager's ids.
        if (!"SSW".equals(proto)) {
            info.put("available_line", AvailableManager.getInstance().getAvailableIds());
        } else {
            info.put("available_line", new int[0]);
        }
        info.put("device", ApiConfig.platform);
        info.put("mac", MacInfo.getInstance().mac);
        // The supported method list is sent only when RspAppInfo enables go mode.
        if (RspAppInfo.isUseGo()) {
            info.put("methods", Constants.Proto.SUPPORT_METHOD);

        }

        Call<RspConnect> rspConnectCall = ApiManager.getInstance().getRxService().
                                                connectLine(String.format(ApiManager.LINE_CONNECT_PATH, lineInfo.id), info);
        return ApiCallbacks.getInstance().toObservable(rspConnectCall);
    }


    /**
     * Sends the "mobile" action with country code, phone and SMS code; the callback is raw, so its
     * response type is not checked.
     */
    public static void bindPhone(String areaCode,String phone,String smsCode,ApiCallbacks.ApiCallback callback) {
        ApiService apiService = ApiManager.getInstance().getRxService();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("action","mobile");
        hashMap.put("cc",areaCode);
        hashMap.put("phone",phone);
        hashMap.put("sms_code",smsCode);
        Call<RspBase> call = apiService.bindPhone(hashMap);
        ApiCallbacks.getInstance().enqueue(false, "bindPhone"
                ,call,callback);
    }



    /**
     * Measures against a caller-supplied host through the fperf service; duration goes in the
     * request map.
     */
    public static void fetchFperf(String host,int duration,ApiCallbacks.ApiCallback callback) {
        ApiFperfService service = ApiManager.getInstance().getService();
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("duration",duration);
        // The host is concatenated into an https URL; HttpUrl.parse returns null for a string it
        // cannot parse, such as a host containing spaces.
        String url = "https://" + host + ApiManager.FPERF_PATH;
        // An unparseable URL fails through the callback with Integer.MIN_VALUE and -111 and sends
        // no request; with a null callback it just returns.
        if (HttpUrl.parse(url) == null) {
            if (callback != null) {
                callback.onError(new ApiError(Integer.MIN_VALUE,-111,"url not validate!!!!" + url));
            }
            return;
        }
        // The full URL is passed with the map, so the request goes to that host rather than the
        // service's base URL.
        Call<RspFperf> rspFperfCall = service.getFperf(url,hashMap);
        ApiCallbacks.getInstance().enqueue(false,"fperf", rspFperfCall,callback);
    }
}
