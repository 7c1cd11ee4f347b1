/*
 * Sends every API request through one RxJava pipeline. toObservable runs the Retrofit call on an
 * io thread, enqueue posts the outcome to the main looper, and deliver or fail ends at the
 * caller's ApiCallback. A failure is written into an exception message as a stage, the marker and
 * a code, and toApiError reads it back, so each error keeps its connect-flow stage. All requests
 * share one CompositeDisposable, so cancelAll stops them together.
 */
package com.brivotra.shadowsocks.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brivotra.shadowsocks.api.ApiConfig;
import com.brivotra.shadowsocks.api.ApiManager;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.tordevio.core.log.LogUtils;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs the API calls off the main thread and answers on it. A failure travels through the flows
 * as a Throwable whose message is "&lt;stage&gt;fob&lt;code&gt;" and whose cause's message is the
 * text for the user; the callback gets it as an ApiError. A successful RspBase is cached; an
 * unsuccessful one becomes an ApiError with the server's code and text.
 */
public class ApiCallbacks {
    /**
     * Stages of the connect flow, carried in ApiError so that a caller can tell which step failed.
     */
    public static final int STAGE_NONE = 0;
    public static final int STAGE_REGISTER = 1;
    public static final int STAGE_LOGIN = 2;
    public static final int STAGE_MISC_INFO = 3;
    public static final int STAGE_LINES = 4;
    public static final int STAGE_SESSION = 5;

    /**
     * The stage marks of the errors the connect flow makes itself: registering, and checking the
     * account's misc info.
     */
    public static final String errorPrefix = String.valueOf(STAGE_REGISTER);
    public static final int errorCodePrefix = STAGE_MISC_INFO;

    private static final String CODE_MARK = "fob";
    /**
     * The session is gone: log in again.
     */
    public static final int CODE_REQUIRE_LOGIN = 20001;
    /**
     * No answer from the server (network, TLS, malformed body).
     */
    public static final int CODE_NETWORK = -1;

    private static final ApiCallbacks instance = new ApiCallbacks();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Not final: cancelAll swaps in a new container, because a disposed one would at once dispose
     * anything added to it later.
     */
    private CompositeDisposable requests = new CompositeDisposable();

    public static ApiCallbacks getInstance() {
        return instance;
    }

    public abstract static class ApiCallback<T> {
        public abstract void onSuccess(T result);

        public abstract void onError(ApiError error);
    }

    /**
     * Example: stage 2 and code 20001 give 2fob20001, the form toApiError parses back.
     */
    static String detail(int stage, int code) {
        return stage + CODE_MARK + code;
    }

    /**
     * The call's answer as it came (successful or not; a successful RspBase is cached); a failed
     * transport or an HTTP error is an error of the call's stage.
     */
    public <T> Observable<T> toObservable(final Call<T> call) {
        return Observable.fromCallable(() -> {
            int stage = stageOfPath(call.request().url().encodedPath());
            Response<T> response;
            try {
                // clone lets the observable run again when it is subscribed more than once, since
                // a Retrofit Call can be executed only once.
                response = call.clone().execute();
            } catch (IOException e) {
                // The IOException's message becomes the user text; its class and stack trace are
                // dropped.
                throw new Exception(detail(stage, CODE_NETWORK), new Exception(e.getMessage()));
            }
            T body = response.body();
            if (response.isSuccessful() && body != null) {
                // Only successful envelopes are cached here; deliver caches them again on the main
                // thread.
                if (body instanceof RspBase && ((RspBase) body).isSuccess()) {
                    ((RspBase) body).setCache();
                }
                return body;
            }
            throw httpError(stage, response);
        });
    }

    public <T> void enqueue(boolean needLogin, String tag, Call<T> call, ApiCallback<T> callback) {
        enqueue(needLogin, tag, toObservable(call), callback);
    }

    /**
     * needLogin marks a request that needs the account's session: when the server says the
     * session is gone, the cached login is dropped so that the next step logs in again.
     */
    public <T> void enqueue(final boolean needLogin, final String tag, Observable<T> observable,
                            final ApiCallback<T> callback) {
        // The work runs on the io scheduler, and both outcomes go to the main thread through
        // mainHandler before any callback runs. The tag's stage is the default used when an error
        // message carries no stage of its own.
        requests.add(observable.subscribeOn(Schedulers.io()).subscribe(
                result -> mainHandler.post(() -> deliver(needLogin, tag, result, callback)),
                error -> mainHandler.post(() -> fail(needLogin, tag, toApiError(stageOfTag(tag), error), callback))));
    }

    public void cancelAll() {
        // Disposing stops results that are still pending; callbacks already posted to the main
        // thread still run.
        requests.dispose();
        requests = new CompositeDisposable();
    }

    private <T> void deliver(boolean needLogin, String tag, T result, ApiCallback<T> callback) {
        if (result instanceof RspBase) {
            RspBase rsp = (RspBase) result;
            // An envelope that arrived with HTTP success but a failing code becomes an error
            // carrying the server's code and text.
            if (!rsp.isSuccess()) {
                fail(needLogin, tag, new ApiError(stageOfTag(tag), rsp.code, rsp.error), callback);
                return;
            }
            rsp.setCache();
        }
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    private <T> void fail(boolean needLogin, String tag, ApiError error, ApiCallback<T> callback) {
        LogUtils.w("request " + tag + " failed: " + error);
        // Only requests marked needLogin clear the login; the same code on any other request is
        // just reported.
        if (needLogin && error.getCode() == CODE_REQUIRE_LOGIN) {
            RspBase.clear(RspLogin.class);
        }
        if (callback != null) {
            callback.onError(error);
        }
    }

    /**
     * Reads "&lt;stage&gt;fob&lt;code&gt;" or a plain code from the message; the stage defaults to the
     * request's own.
     */
    static ApiError toApiError(int defaultStage, Throwable t) {
        String message = t.getMessage() == null ? "" : t.getMessage();
        // The cause's message is the user text when there is a cause; otherwise the whole message
        // is.
        String text = t.getCause() != null ? t.getCause().getMessage() : message;
        int stage = defaultStage;
        int code = CODE_NETWORK;
        // Example: 3fob40007 gives stage 3 and code 40007. fob20001 keeps the default stage with
        // code 20001. A bare 500 keeps the default stage with code 500.
        int mark = message.indexOf(CODE_MARK);
        try {
            if (mark >= 0) {
                if (mark > 0) {
                    stage = Integer.parseInt(message.substring(0, mark));
                }
                code = Integer.parseInt(message.substring(mark + CODE_MARK.length()));
            } else {
                code = Integer.parseInt(message);
            }
        } catch (NumberFormatException e) {
            // On a non-numeric part, the code stays CODE_NETWORK, though a stage parsed before the
            // failure is kept; an empty text falls back to the message.
            text = TextUtils.isEmpty(text) ? message : text;
        }
        return new ApiError(stage, code, text);
    }

    private static Exception httpError(int stage, Response<?> response) {
        int code = response.code();
        String text = response.message();
        ResponseBody errorBody = response.errorBody();
        if (errorBody != null) {
            try {
                // A JSON error body with a non-zero code overrides the HTTP status and its reason
                // text.
                RspBase rsp = ApiConfig.gson.fromJson(errorBody.string(), RspBase.class);
                // A code of 0 means the body carried no envelope code. Example: a 500 whose body
                // holds code 40007 reports 40007.
                if (rsp != null && rsp.code != 0) {
                    code = rsp.code;
                    text = rsp.error;
                }
            } catch (IOException | RuntimeException ignored) {
                // not an envelope: the HTTP status stands
            }
        }
        return new Exception(detail(stage, code), new Exception(text));
    }

    private static int stageOfPath(String path) {
        // Prefixes are checked in order and the first match wins, so a path that matches two
        // constants gets the earlier stage.
        if (path.startsWith(ApiManager.REGISTER_PATH)) {
            return STAGE_REGISTER;
        } else if (path.startsWith(ApiManager.LOGIN_PATH)) {
            return STAGE_LOGIN;
        } else if (path.startsWith(ApiManager.MISC_INFO_PATH)) {
            return STAGE_MISC_INFO;
        } else if (path.startsWith(ApiManager.LINES_PATH)) {
            return STAGE_LINES;
        } else if (path.startsWith(ApiManager.LINE_PATH + "/connect")) {
            return STAGE_SESSION;
        }
        return STAGE_NONE;
    }

    private static int stageOfTag(String tag) {
        // Tags must match these names exactly; any other tag gives STAGE_NONE. tag must not be
        // null, since a switch on a null String throws.
        switch (tag) {
            case "register":
                return STAGE_REGISTER;
            case "registerAndLogin":
            case "login":
                return STAGE_LOGIN;
            case "getMisInfo":
                return STAGE_MISC_INFO;
            case "getLines":
                return STAGE_LINES;
            case "getSession":
                return STAGE_SESSION;
            default:
                return STAGE_NONE;
        }
    }
}
