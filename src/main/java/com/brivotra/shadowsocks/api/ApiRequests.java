/*
 * Shared static state and the callback contract of the api layer; nothing here sends a request.
 */
package com.brivotra.shadowsocks.api;

/**
 * What the api layer (line/, user/) shares beside ApiConfig: the language it asks lines in and
 * the callback of its results.
 */
public class ApiRequests {
    /**
     * Keeps this default until other code assigns it.
     */
    public static String language = "zh";

    /**
     * onResult gets a cached value (maybe null) at once; onSuccess or onFailure the server's
     * answer later.
     */
    public interface ResultCallback<T> {
        void onResult(T cached);

        void onSuccess(T result);

        void onFailure(String message);
    }
}
