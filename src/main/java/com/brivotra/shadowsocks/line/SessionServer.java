/*
 * Singleton whose public disconnectSession only forwards to a private disconnect. That method does
 * nothing without a line or a cached RspLogin; otherwise it sends the line's session, platform and
 * mac to a path built from the line id, and only logs how the request ends.
 */
package com.brivotra.shadowsocks.line;

import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.api.ApiCallback;
import com.brivotra.shadowsocks.api.ApiManager;
import com.brivotra.shadowsocks.api.ApiConfig;
import com.brivotra.shadowsocks.api.ApiRequests;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspLogin;

import java.util.HashMap;

/**
 * Ends a line's session on the server.
 */
public class SessionServer {
    private static volatile SessionServer instance;

    private SessionServer() {
    }

    /**
     * Double-checked locking over the volatile instance field.
     */
    public static SessionServer getInstance() {
        if (instance == null) {
            synchronized (SessionServer.class) {
                if (instance == null) {
                    instance = new SessionServer();
                }
            }
        }
        return instance;
    }

    private void disconnect(LineInfo line, final ApiRequests.ResultCallback<RspBase> callback) {
        // Neither early return calls the callback.
        if (line == null)
            return;
        RspLogin login = RspBase.getCache(RspLogin.class);
        if (login == null) {
            // 此时尚未登陆，忽略此次请求
            return;
        }
        LogUtils.i("SessionServer disconnect ");
        LogUtils.e("disconnect " + line.id);
        HashMap<String, Object> args = new HashMap<>();
        // boostSession carries the session that CacheManager.setConnectedLine stored on the line.
        args.put("boostSession", line.session);
        args.put("device", ApiConfig.platform);
        args.put("mac", MacInfo.getInstance().mac);
        // For line id 12 the path is /api/2/line/disconnect/12.
        ApiManager.getInstance().getRxService().disconnectLine(String.format("/api/2/line/disconnect/%s", line.id), args)
                .enqueue(new ApiCallback<RspBase>() {
                    @Override
                    public void onFailure(String msg) {
                        LogUtils.w("SessionServer disconnect error ");
                    }

                    @Override
                    public void onSuccess(RspBase response) {

                        LogUtils.i("SessionServer disconnect success ");
                    }
                });

        // Success with null fires right after the request is queued, whatever the server later
        // answers.
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public void disconnectSession(LineInfo line, final ApiRequests.ResultCallback<RspBase> callback) {
        LogUtils.i("SessionServer disconnectSession");
        disconnect(line, callback);
    }
}
