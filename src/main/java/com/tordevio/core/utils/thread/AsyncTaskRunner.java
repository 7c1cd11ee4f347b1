/*
 * Runs Runnables on a cached pool of daemon threads named async-N, delays them through one daemon
 * timer thread, and sends work to the main looper. Pool tasks go through runNamed, which renames
 * the worker for an AsyncRunnable, logs a RuntimeException instead of letting it end the thread,
 * and restores the old name afterwards.
 */
package com.tordevio.core.utils.thread;

import android.os.Handler;
import android.os.Looper;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.utils.thread.task.AsyncRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a shared pool of background threads, and hands work back to the main thread.
 */
public class AsyncTaskRunner {
    private static final AtomicInteger count = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "async-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "async-timer");
        t.setDaemon(true);
        return t;
    });
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void execute(Runnable task) {
        pool.execute(() -> runNamed(task));
    }

    public static void executeDelayed(Runnable task, long delayMs) {
        // The timer thread only hands the task to the pool when its time comes, so a slow task
        // cannot hold back later delayed ones.
        timer.schedule(() -> execute(task), delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    private static void runNamed(Runnable task) {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        if (task instanceof AsyncRunnable) {
            thread.setName(((AsyncRunnable) task).getName());
        }
        try {
            task.run();
        } catch (RuntimeException e) {
            LogUtils.e("AsyncTaskRunner", thread.getName() + " failed: " + e);
        } finally {
            // Restoring in finally matters because cached-pool threads are reused, and a later
            // plain Runnable would otherwise run under the previous task's name.
            thread.setName(name);
        }
    }
}
