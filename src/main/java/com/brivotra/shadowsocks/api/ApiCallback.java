/*
 * Turns every Retrofit outcome into exactly one of the two abstract callbacks and always posts it
 * to the main looper, in the order the outcomes arrive.
 */
package com.brivotra.shadowsocks.api;

import android.os.Handler;
import android.os.Looper;

import com.brivotra.shadowsocks.entity.RspBase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback of the api layer that answers on the main thread: onSuccess with a
 * successful body (a successful response is cached), else onFailure with the server's error text
 * or the transport's message.
 */
public abstract class ApiCallback<T> implements Callback<T> {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract void onSuccess(T response);

    public abstract void onFailure(String msg);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        final T body = response.body();
        if (body == null) {
            post(() -> onFailure("HTTP " + response.code()));
            return;
        }
        if (body instanceof RspBase) {
            RspBase rsp = (RspBase) body;
            if (!rsp.isSuccess()) {
                post(() -> onFailure(rsp.error));
                return;
            }
            // Cached before the success is posted, so the cached value is in place by the time
            // onSuccess runs; failed answers are never cached.
            rsp.setCache();
        }
        post(() -> onSuccess(body));
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // String.valueOf turns a missing message into the text "null" rather than passing null on.
        post(() -> onFailure(String.valueOf(t.getMessage())));
    }

    private static void post(Runnable r) {
        mainHandler.post(r);
    }
}
