/*
 * Runs TcpConnector's one connect off the caller's thread and reports the outcome to the
 * DetectListener exactly once. setExecutor must be called before start to take effect.
 */
package com.tordevio.core.net.detect;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Checks that a TCP port can be reached: start() connects on the given executor (or a thread of
 * its own) and tells the listener once. close() ends a connect that is still running.
 */
public class TcpDetector {
    private final TcpConnector connector;
    private final DetectListener listener;
    private ExecutorService executor;

    public TcpDetector(String host, int port, int timeoutMs, DetectListener listener) {
        this.connector = new TcpConnector(host, port, timeoutMs);
        this.listener = listener;
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void start(Context context) {
        // Catching Throwable means any failure, including the socket being closed by close(), goes
        // to onFailure; onSuccess runs only after connect returned normally.
        Runnable task = () -> {
            try {
                connector.connect();
            } catch (Throwable t) {
                listener.onFailure(t);
                return;
            }
            listener.onSuccess();
        };
        if (executor == null) {
            // Without an executor each start spawns a fresh thread, and the listener is called on
            // it.
            new Thread(task, "TcpDetector").start();
            return;
        }
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            // A rejected task is reported at once on the caller's thread, so the listener still
            // hears exactly once.
            listener.onFailure(e);
        }
    }

    public void close() {
        connector.close();
    }
}
