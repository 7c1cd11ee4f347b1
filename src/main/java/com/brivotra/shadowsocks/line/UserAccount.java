/*
 * Manages the account session through static calls that wrap asynchronous server requests:
 * registering a device account, logging in by token, stored credentials or extra id, logging out,
 * editing email, password and setup, and the QR-code login steps. The shared volatile flag
 * loggingIn guards the register and login paths: each sets it before enqueuing and clears it in
 * its callbacks, and a second call while it is set returns early. Successful logins post
 * FeatureFlag(true) and refresh misc info. loginByToken also fetches LocalStore lines. The logout
 * paths in resetSession and logout clear cached RspRegister, RspLogin and RspMisInfo, cookies and
 * LocalStore, then post LoginState. ensureLogin chains these: with no session it logs in with
 * cached credentials, or else registers, which in turn logs in with the credentials the server
 * returns.
 */
package com.brivotra.shadowsocks.line;

import android.text.TextUtils;
import android.widget.Toast;

import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.util.ValidateUtils;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.R;
import com.brivotra.shadowsocks.api.ApiCallback;
import com.brivotra.shadowsocks.api.ApiManager;
import com.brivotra.shadowsocks.api.ApiConfig;
import com.brivotra.shadowsocks.api.ApiRequests;
import com.brivotra.shadowsocks.entity.ReqEditEmail;
import com.brivotra.shadowsocks.entity.ReqEditPwd;
import com.brivotra.shadowsocks.entity.ReqLogin;
import com.brivotra.shadowsocks.entity.ReqRegister;
import com.brivotra.shadowsocks.entity.ReqSetup;
import com.brivotra.shadowsocks.entity.RspAdsReturn;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspCheckQR;
import com.brivotra.shadowsocks.entity.RspInitQR;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspRegister;
import com.brivotra.shadowsocks.model.FeatureFlag;
import com.brivotra.shadowsocks.model.LoginState;
import com.brivotra.shadowsocks.model.NetworkState;

import org.greenrobot.eventbus.EventBus;

public class UserAccount {

    /**
     * Read and written from callbacks as well as callers, hence volatile. It is set before a
     * register or login request is enqueued and reset in that request's callbacks; while true,
     * those entry points return early.
     */
    public static volatile boolean loggingIn;

    public static void setLoggingIn(boolean loggingIn) {
        UserAccount.loggingIn = loggingIn;
    }

    /**
     * In JWT mode a session means a cached RspLogin plus a non-empty token. Otherwise it means a
     * cached RspLogin plus an ApiManager session. A cached login alone is never enough.
     */
    public static boolean isLoggedIn() {
        if (ReqLogin.isJwt()) {
            return RspBase.getCache(RspLogin.class) != null && !TextUtils.isEmpty(RspLogin.getToken());
        }
        return RspBase.getCache(RspLogin.class) != null && ApiManager.getInstance().hasSession();

    }

    //使用cache中的信息，是否在登录状态
    public static void ensureLogin(final ApiRequests.ResultCallback<RspLogin> callback){
        // Not logged in: cached register credentials are preferred over creating a new account.
        // Logged in with lines not yet loaded: the cached login is returned at once and lines plus
        // misc info are fetched. Logged in with lines loaded: nothing runs and the callback is not
        // called.
        if(!isLoggedIn()){
            final RspRegister savedRegister = RspBase.getCache(RspRegister.class);
            if(savedRegister != null){
                loginWithPassword(savedRegister.username, savedRegister.password, callback);
            } else {
                register(callback);
            }
        } else {
            if(!LocalStore.getInstance().isLinesLoaded()){
                if(callback != null){
                    callback.onSuccess(RspBase.getCache(RspLogin.class));
                }
                LogUtils.e("sam  LoginEvent 2");
                EventBus.getDefault().post(new FeatureFlag(true));
                LogUtils.e("sam asasa");
                LocalStore.getInstance().fetchLines(null);
                fetchMiscInfo(null);
            }
        }
    }

    //使用token登录
    public static void loginByToken(final String token, final ApiRequests.ResultCallback<RspLogin> callback) {
        LogUtils.i("login...");

        // A second call while any login or register is pending shows a toast and returns without
        // calling the callback.
        if (loggingIn) {
            ToastUtils.show(BaseApp.getAppContext(), R.string.pending);
            return;
        }
        loggingIn = true;

        // Cookies are cleared before the token login and again on both outcomes, so no cookie from
        // this exchange is kept.
        ApiManager.getInstance().clearCookies();
        ApiManager.getInstance().getRxService().login(new ReqLogin(token)).enqueue(new ApiCallback<RspLogin>() {
            @Override
            public void onFailure(String msg) {
                ApiManager.getInstance().clearCookies();
                loggingIn = false;
                if (callback != null) {
                    callback.onFailure(msg);
                }
                LogUtils.e("sam  LoginEvent 5");
                EventBus.getDefault().post(new FeatureFlag(false));
            }

            @Override
            public void onSuccess(RspLogin rspLogin) {
                loggingIn = false;
                ApiManager.getInstance().clearCookies();
                // Unlike loginWithPassword, this path also loads the line list, and it does so
                // before the caller's callback runs.
                fetchMiscInfo(null);
                LocalStore.getInstance().fetchLines(null);
                LogUtils.e("sam  LoginEvent 6");
                EventBus.getDefault().post(new FeatureFlag(true));
                if (callback != null) {
                    callback.onSuccess(rspLogin);
                }
            }
        });
    }

    /**
     * Sends the same token login as loginByToken but only forwards the result: cookies, lines,
     * misc info and events are left alone.
     */
    public static void requestTokenLogin(final String token, final ApiRequests.ResultCallback<RspLogin> callback) {
        LogUtils.i("login...");
        if (loggingIn) {
            Toast.makeText(BaseApp.getAppContext(), R.string.pending, Toast.LENGTH_SHORT).show();
            return;
        }

        loggingIn = true;
        ApiManager.getInstance().getRxService().login(new ReqLogin(token)).enqueue(new ApiCallback<RspLogin>() {
            @Override
            public void onFailure(String msg) {
                loggingIn = false;
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(RspLogin rspLogin) {
                loggingIn = false;
                if (callback != null) {
                    callback.onSuccess(rspLogin);
                }
            }
        });
    }

    /**
     * The three cache clears below run synchronously right after enqueuing, so before the server
     * answers. Both callbacks then clear cookies and LocalStore and post LoginState, so local
     * state ends logged out even when the server logout fails.
     */
    public static void resetSession( final ApiRequests.ResultCallback<RspBase> callback) {
        ApiManager.getInstance().getRxService().logout().enqueue(new ApiCallback<RspBase>() {
            @Override
            public void onSuccess(RspBase rspBase) {
                ApiManager.getInstance().clearCookies();
                LocalStore.getInstance().clear();
                EventBus.getDefault().post(new LoginState());
                if (callback != null) {
                    callback.onSuccess(rspBase);
                }
            }

            @Override
            public void onFailure(String msg) {
                ApiManager.getInstance().clearCookies();
                LocalStore.getInstance().clear();
                EventBus.getDefault().post(new LoginState());
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }
        });

        // clear everything anyway
        RspBase.clear(RspRegister.class);
        RspBase.clear(RspLogin.class);
        RspBase.clear(RspMisInfo.class);
    }

    /**
     * The server logout is sent and both outcomes are ignored. No cache, cookie or store is
     * cleared here.
     */
    public static void logoutQuietly(final ApiRequests.ResultCallback<RspLogin> callback) {
        ApiManager.getInstance().getRxService().logout().enqueue(new ApiCallback<RspBase>() {
            @Override
            public void onSuccess(RspBase rspBase) {

            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }

    /**
     * Registers a new account from the MacInfo device data. Returns silently, without a callback,
     * while another login or register is pending.
     */
    public static void register(final ApiRequests.ResultCallback<RspLogin> callback) {
        LogUtils.i("register...");
        if (loggingIn) {
            return;
        }

        loggingIn = true;
        ApiManager.getInstance().getRxService().register(new ReqRegister(MacInfo.getInstance())).enqueue(new ApiCallback<RspRegister>() {
            @Override
            public void onFailure(String msg) {
                loggingIn = false;
                ApiManager.getInstance().clearCookies();
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(RspRegister rspRegister) {
                // The flag must be reset before loginWithPassword, which would otherwise see it
                // set and return without logging in.
                loggingIn = false;
                // With a null response the flag is reset but the callback receives nothing.
                if (rspRegister != null) {
                    loginWithPassword(rspRegister.username, rspRegister.password, callback);
                }
            }
        });
    }

    public static boolean getLoggingIn() {
        return loggingIn;
    }


    /**
     * When busy it returns silently, with no toast or callback. On success the credentials are
     * cached as RspRegister so ensureLogin can reuse them. Unlike loginByToken, lines are not
     * fetched here.
     */
    public static void loginWithPassword(final String email, final String password, final ApiRequests.ResultCallback<RspLogin> callback) {
        LogUtils.i("login...");
        if (loggingIn) {
            return;
        }

        loggingIn = true;
        // Cookies are cleared before the login so the request starts without an earlier session
        // cookie.
        ApiManager.getInstance().clearCookies();
        ApiManager.getInstance().getRxService().login(new ReqLogin(MacInfo.getInstance(),email, password)).enqueue(new ApiCallback<RspLogin>() {
            @Override
            public void onFailure(String msg) {
                LogUtils.i("login..."+msg);
                loggingIn = false;
                if (callback != null) {
                    callback.onFailure(msg);
                }
                LogUtils.e("sam  LoginEvent 3");
                EventBus.getDefault().post(new FeatureFlag(false));
            }

            @Override
            public void onSuccess(RspLogin rspLogin) {
                LogUtils.i("login..."+rspLogin);
                // The cached login read here is only logged and does not affect the result.
                RspLogin cachedLogin = RspBase.getCache(RspLogin.class);
                if (cachedLogin != null)
                {
                    LogUtils.i("after login "+ cachedLogin.nick);
                }
                LogUtils.e("sam  LoginEvent 4");
                EventBus.getDefault().post(new FeatureFlag(true));
                RspRegister.setCache(email, password);
                loggingIn = false;
                fetchMiscInfo(null);

                if (callback != null) {
                    callback.onSuccess(rspLogin);
                }
            }
        });
    }

    //注册
    public static void setupAccount(ReqSetup setup, final ApiRequests.ResultCallback<RspLogin> callback) {
        // Email is checked before password, and only the first failing check is reported. No
        // request is made in that case.
        if (!ValidateUtils.isValidEmail(setup.email)) {
            if (callback != null) {
                callback.onFailure(BaseApp.getAppContext().getString(R.string.error_emailnotvalid));
            }
            return;
        }
        if (!ValidateUtils.isValidPassword(setup.password)) {
            if (callback != null) {
                callback.onFailure(BaseApp.getAppContext().getString(R.string.error_passwordnotvalid));
            }
            return;
        }

        ApiManager.getInstance().getRxService().setup(setup).enqueue(new ApiCallback<RspBase>() {
            @Override
            public void onFailure(String msg) {
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(RspBase rspBase) {
                // The login that follows returns early if another login is pending, in which case
                // the caller's callback is never called.
                RspRegister.setCache(setup.email, setup.password);
                loginWithPassword(setup.email, setup.password, callback);
            }
        });
    }

    /**
     * Sends the same setup request as setupAccount but without local validation and without
     * logging in. Credentials are cached only after the caller's callback has run.
     */
    public static void saveSetup(final ReqSetup setup, final ApiRequests.ResultCallback<RspBase> callback) {

        ApiManager.getInstance().getRxService().setup(setup).enqueue(new ApiCallback<RspBase>() {
            @Override
            public void onFailure(String msg) {
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(RspBase rspBase) {
                if (callback != null) {
                    callback.onSuccess(rspBase);
                }
                RspRegister.setCache(setup.email, setup.password);
            }
        });
    }

    /**
     * Pure pass-through: the response is forwarded as is, with no status check.
     */
    public static void fetchInitQr(final ApiRequests.ResultCallback<RspInitQR> callback) {

        ApiManager.getInstance().getRxService().getInitQr().enqueue(new ApiCallback<RspInitQR>() {
            @Override
            public void onFailure(String msg) {
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(RspInitQR rspBase) {
                if (callback != null){
                    callback.onSuccess(rspBase);
                }
            }
        });
    }

    /**
     * A transport success still counts as failure unless status equals "ok". The server's error
     * text is then passed to onFailure, and a null body yields the default error string.
     */
    public static void confirmRequest(final String token,final ApiRequests.ResultCallback<RspBase> callback) {

        ApiManager.getInstance().getRxService().confirmQrLogin(token,"confirm").enqueue(new ApiCallback<RspBase>() {
            @Override
            public void onFailure(String msg) {
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(RspBase rspBase) {
                if (callback != null) {
                    if (rspBase != null) {
                        if("ok".equals(rspBase.status)){
                            callback.onSuccess(rspBase);
                        }else
                        {
                            callback.onFailure(rspBase.error);
                        }

                    }else
                        callback.onFailure(BaseApp.getAppContext().getString(R.string.error_default));
                }
            }
        });
    }

    /**
     * Same status rule as confirmRequest: only status "ok" reaches onSuccess.
     */
    public static void requestQr(final String token,final ApiRequests.ResultCallback<RspInitQR> callback) {

        ApiManager.getInstance().getRxService().getQrInfo(token).enqueue(new ApiCallback<RspInitQR>() {
            @Override
            public void onFailure(String msg) {
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(RspInitQR rspBase) {
                if (callback != null) {
                    if (rspBase != null) {
                        if("ok".equals(rspBase.status)){
                            callback.onSuccess(rspBase);
                        }else
                        {
                            callback.onFailure(rspBase.error);
                        }

                    }else
                        callback.onFailure(BaseApp.getAppContext().getString(R.string.error_default));

                }
            }
        });

    }

    /**
     * The caller's callback is handed straight to the request, so it sees raw results with no side
     * effects. Compare loadAds.
     */
    public static void fetchAds(ApiCallback<RspAdsReturn> callback) {
        ApiManager.getInstance().getRxService().loadAds().enqueue(callback);
    }

    /**
     * Both new-password fields must match and the first must pass validation. For example,
     * "abc123" and "abc124" fail locally without a request.
     */
    public static void changePassword(final ReqEditPwd request, final ApiRequests.ResultCallback<RspLogin> callback) {
        if (!(ValidateUtils.isValidPassword(request.newpassword1) && request.newpassword1.equals(request.newpassword2))) {
            if (callback != null) {
                callback.onFailure(BaseApp.getAppContext().getString(R.string.error_passwordnotvalid));
            }
            return;
        }

        ApiManager.getInstance().getRxService().editPassword(request).enqueue(new ApiCallback<RspBase>() {
            @Override
            public void onFailure(String msg) {
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(RspBase rspBase) {
                // The cached password is updated first. The login then uses the returned cached
                // username and password, so the callback receives an RspLogin rather than the edit
                // response.
                RspRegister rspRegister = RspRegister.setCachePassword(request.newpassword1);
                loginWithPassword(rspRegister.username, rspRegister.password, callback);
            }
        });
    }

    /**
     * On success the new address is written to both the register and misc-info caches before TRUE
     * is reported.
     */
    public static void changeEmail(final ReqEditEmail request, final ApiRequests.ResultCallback<Boolean> callback) {
        if (!ValidateUtils.isValidEmail(request.email)) {
            if (callback != null) {
                callback.onFailure(BaseApp.getAppContext().getString(R.string.error_emailnotvalid));
            }
            return;
        }

        ApiManager.getInstance().getRxService().editEmail(request).enqueue(new ApiCallback<RspBase>() {
            @Override
            public void onFailure(String msg) {
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(RspBase rspBase) {
                RspRegister.setCacheMail(request.email);
                RspMisInfo.setCacheMail(request.email);
                if (callback != null) {
                    callback.onSuccess(Boolean.TRUE);
                }
            }
        });
    }

    public static void checkQr(final String token,final ApiRequests.ResultCallback<RspCheckQR> callback) {

        ApiManager.getInstance().getRxService().checkQr(token).enqueue(new ApiCallback<RspCheckQR>() {
            @Override
            public void onFailure(String msg) {
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(RspCheckQR rspBase) {
                if (callback != null) {
                    if (rspBase != null) {
                        if("ok".equals(rspBase.status)){
                            callback.onSuccess(rspBase);
                        }else
                        {
                            callback.onFailure(rspBase.error);
                        }
                    }else
                        callback.onFailure(BaseApp.getAppContext().getString(R.string.error_default));
                }
            }
        });
    }

    /**
     * Up to two results reach the caller: the cached value (possibly null) immediately through
     * onResult, then the network result.
     */
    public static void fetchMiscInfo(final ApiRequests.ResultCallback<RspMisInfo> callback) {
        // try to resolve cached value asap
        if (callback != null) {
            // onResult may receive null when nothing is cached. The network result follows later
            // through onSuccess or onFailure.
            callback.onResult(RspBase.getCache(RspMisInfo.class));
        }

        ApiManager.getInstance().getRxService().getMisInfo(MacInfo.getInstance().deviceId, ApiConfig.platform).enqueue(new ApiCallback<RspMisInfo>() {
            @Override
            public void onFailure(String msg) {
                EventBus.getDefault().post(new NetworkState());
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(RspMisInfo rmi) {
                // Only the expiry time is copied into the cached login, which is then saved again;
                // a missing cached login is skipped.
                RspLogin login = RspBase.getCache(RspLogin.class);
                if (login!=null)
                {
                    login.expire_at_time = rmi.expire_at_time;
                    login.setCache();
                }
                // NetworkState is posted on both outcomes so listeners refresh either way.
                EventBus.getDefault().post(new NetworkState());
                if (callback != null) {
                    callback.onSuccess(rmi);
                }
            }
        });
    }

    /**
     * callback must not be null, since it is called without a check. Failures are dropped, so it
     * only ever hears success, after which misc info is refreshed.
     */
    public static void loadAds(final ApiCallback<RspAdsReturn> callback) {
        ApiManager.getInstance().getRxService().loadAds().enqueue(new ApiCallback<RspAdsReturn>() {
            @Override
            public void onFailure(String msg) {

            }

            @Override
            public void onSuccess(RspAdsReturn rspBase) {
                callback.onSuccess(rspBase);
                fetchMiscInfo(null);
            }
        });
    }

    /**
     * The pid is sent with the credentials. Unlike loginWithPassword, nothing is cached, no cookie
     * is cleared and no event is posted. A pending login shows a toast and returns.
     */
    public static void loginWithCredentials(final String email, final String password, final String pid, final ApiRequests.ResultCallback<RspLogin> callback) {
        LogUtils.i("login...");
        if (loggingIn) {
            Toast.makeText(BaseApp.getAppContext(), R.string.pending, Toast.LENGTH_SHORT).show();
            return;
        }

        loggingIn = true;
        ApiManager.getInstance().getRxService().login(new ReqLogin(email, password,pid)).enqueue(new ApiCallback<RspLogin>() {
            @Override
            public void onFailure(String msg) {
                loggingIn = false;
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onSuccess(RspLogin rspLogin) {
                loggingIn = false;
                if (callback != null) {
                    callback.onSuccess(rspLogin);
                }
            }
        });
    }

    /**
     * Sends the server logout and ignores its outcome, then wipes local state and immediately
     * starts a new login.
     */
    public static void logout(final ApiRequests.ResultCallback<RspLogin> callback) {

        ApiManager.getInstance().getRxService().logout().enqueue(new ApiCallback<RspBase>() {
            @Override
            public void onSuccess(RspBase rspBase) {
            }

            @Override
            public void onFailure(String msg) {
            }
        });

        // clear everything anyway
        RspBase.clear(RspRegister.class);
        // Because the RspRegister cache is cleared as well, the ensureLogin call below finds no
        // credentials and registers a new device account.
        RspBase.clear(RspLogin.class);
        RspBase.clear(RspMisInfo.class);
        // log in again, registering a new account when none is cached
        ensureLogin(callback);
        // These run right after ensureLogin enqueues its request and before the response, so the
        // store and cookies are cleared while the new login is still in flight.
        LocalStore.getInstance().clear();
        ApiManager.getInstance().clearCookies();
        EventBus.getDefault().post(new LoginState());
    }
}
