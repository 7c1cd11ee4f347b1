/*
 * Logs each OkHttp call through the supplied Logger. At NONE the request passes straight through;
 * otherwise one line goes out before the call, and one after it with the status, the path and the
 * elapsed time. At BODY the answer's text is added, unless the request's encoded path exactly
 * equals an entry of the filter set. The level and the filters may change from other threads while
 * calls run, which is why the field is volatile and the set is copy-on-write.
 */
package com.brivotra.shadowsocks.api;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Logs each request and its answer. At BODY the answer's text is logged too, except for the paths
 * added as filters (large answers).
 */
public class MyHttpLoggingInterceptor implements Interceptor {
    /**
     * The most bytes peekBody copies for the log; a longer body is cut at 65536 bytes.
     */
    private static final long MAX_BODY = 64 * 1024;

    public enum Level {
        NONE, BASIC, BODY
    }

    public interface Logger {
        void log(String message);
    }

    private final Logger logger;
    private final Set<String> filters = new CopyOnWriteArraySet<>();
    private volatile Level level = Level.NONE;

    public MyHttpLoggingInterceptor(Logger logger) {
        this.logger = logger;
    }

    public MyHttpLoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    public void addFilter(String path) {
        filters.add(path);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        logger.log("--> " + request.method() + " " + request.url().encodedPath());
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        long ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        StringBuilder line = new StringBuilder("<-- ").append(response.code()).append(' ')
                .append(request.url().encodedPath()).append(" (").append(ms).append("ms)");
        if (level == Level.BODY && !filters.contains(request.url().encodedPath())) {
            // peekBody buffers a copy, so the returned response still hands the caller its full,
            // unread body.
            ResponseBody body = response.peekBody(MAX_BODY);
            line.append('\n').append(body.string());
        }
        logger.log(line.toString());
        return response;
    }
}
