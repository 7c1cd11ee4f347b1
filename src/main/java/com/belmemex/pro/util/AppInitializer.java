/*
 * Runs the device login and then, whatever its outcome, the batch of start-up requests. init only
 * starts registerAndLogin; its callback calls fetch on success and on every error, so the requests
 * go out even without a session, and the -1086 case also opens the login screen. fetch fires all
 * requests at once without waiting for any, and Posting turns a successful answer into one
 * EventBus event.
 */
package com.belmemex.pro.util;

import android.content.Context;

import com.belmemex.mobile.activity.LoginActivity;
import com.belmemex.mobile.holder.EmptyHolder;
import com.brivotra.shadowsocks.entity.RspAppInfo;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.entity.RspMenuInfo;
import com.brivotra.shadowsocks.entity.RspUpdateInfo;
import com.brivotra.shadowsocks.expplan.ExpPlanManager;
import com.brivotra.shadowsocks.model.ResultCode;
import com.brivotra.shadowsocks.model.RetryPolicy;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * The device's login, then what the main screen needs from the server when it opens: the app's static data (then
 * RetryPolicy tells the screen to show it), the drawer's menus (then ResultCode), the update
 * info, the route lists and the experience plan; and a refresh of lines and account (EmptyHolder).
 */
public class AppInitializer {

    public static void init(final Context context) {
        LogUtils.i("AppInitializer init " + context.getClass().getSimpleName());
        // The device logs in first (its stored login, its stored credentials, or a new device
        // account). A device that already belongs to an account is asked to log in (fob-1086).
        ApiRequests.registerAndLogin(new ApiCallbacks.ApiCallback<RspLogin>() {
            @Override
            public void onSuccess(RspLogin result) {
                fetch();
            }

            @Override
            public void onError(ApiError error) {
                LogUtils.w("AppInitializer " + error);
                // Guarded against a null error; only code -1086 opens the login screen and shows
                // the server's message, and other errors are only logged.
                if (error != null && error.getCode() == -1086) {
                    LoginActivity.start(context);
                    ToastUtils.showLong(context, error.getMessage());
                }
                // Runs after the login screen has been started, so the requests still go out while
                // the user logs in.
                fetch();
            }
        });
    }

    private static void fetch() {
        ApiRequests.fetchAppInfo(new Posting<RspAppInfo>(new RetryPolicy()));
        ApiRequests.fetchMenuInfo(new Posting<RspMenuInfo>(new ResultCode()));
        // Null event: nothing is posted when the update answer arrives.
        ApiRequests.checkUpdate(new Posting<RspUpdateInfo>(null));
        ApiRequests.syncRoutes();
        ExpPlanManager.getInstance().refreshExpPlan();
        // Posted at once, without waiting for any of the requests above.
        EventBus.getDefault().post(new EmptyHolder());
    }

    /**
     * Posts its event once the answer is cached.
     */
    private static final class Posting<T> extends ApiCallbacks.ApiCallback<T> {
        /**
         * Each request gets its own Posting and event instance, and onSuccess posts that same
         * object every time it is called.
         */
        private final Object event;

        Posting(Object event) {
            this.event = event;
        }

        @Override
        public void onSuccess(T result) {
            if (event != null) {
                EventBus.getDefault().post(event);
            }
        }

        @Override
        public void onError(ApiError error) {
            LogUtils.w("AppInitializer " + error);
        }
    }
}
