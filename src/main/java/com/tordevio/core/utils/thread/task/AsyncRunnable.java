/*
 * Subclasses supply getName, which AsyncTaskRunner.runNamed reads before running the task; it must
 * not return null.
 */
package com.tordevio.core.utils.thread.task;

import androidx.annotation.NonNull;

/**
 * A background task with a name, which its worker thread carries while the task runs.
 */
public abstract class AsyncRunnable implements Runnable {

    @NonNull
    public abstract String getName();
}
