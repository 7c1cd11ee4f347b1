/*
 * Subclasses build a command line and call start. start launches the executable with its output
 * streams merged and hands the Process to a watcher thread. The watcher logs each line until the
 * stream ends, then waits for the exit code and clears alive. It reports the death unless destroy
 * set destroyed first. destroy marks the instance, kills the process and joins the watcher, so its
 * caller continues only after the exit or after EXIT_WAIT_MS.
 */
package com.dralarex.shadowsocks.process;

import android.text.TextUtils;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.log.SsLog;
import com.dralarex.shadowsocks.operator.SsCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * One native daemon run as a child process in Constants.Path.BASE, its output logged line by
 * line. A daemon that cannot be started reports State.ERROR to the callback; one that exits before
 * destroy() reports State.DEAD. It is not restarted.
 */
abstract class DaemonProcess {
    /**
     * How long destroy() waits for the daemon to exit, so that its ports are free afterwards.
     */
    private static final long EXIT_WAIT_MS = 2000;

    private final String name;
    private Process process;
    private Thread watcher;
    private volatile boolean alive;
    private volatile boolean destroyed;

    DaemonProcess(String name) {
        this.name = name;
    }

    /**
     * cmd holds the executable, then its arguments.
     */
    void start(List<String> cmd, final SsCallback callback) {
        SsLog.i("start " + name + " => " + TextUtils.join(" ", cmd));
        try {
            // redirectErrorStream sends stderr into the same stream as stdout, so the watcher's
            // single reader drains all of the daemon's output.
            process = new ProcessBuilder(cmd)
                    .directory(new File(Constants.Path.BASE))
                    .redirectErrorStream(true)
                    .start();
        } catch (IOException e) {
            SsLog.e("start " + name + " failed => " + e);
            callback.changeState(Constants.State.ERROR);
            return;
        }
        alive = true;
        // The watcher reads this final local, so it follows the process it was started for even if
        // a later start reassigns process.
        final Process started = process;
        watcher = new Thread(name + " watcher") {
            @Override
            public void run() {
                BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        SsLog.d(name + ": " + line);
                    }
                } catch (IOException ignored) {
                    // The output closes when the daemon is killed.
                }
                int code;
                try {
                    code = started.waitFor();
                } catch (InterruptedException e) {
                    return;
                }
                alive = false;
                // destroyed is volatile and is set before the kill, so a daemon ended by destroy
                // never reports DEAD.
                if (!destroyed) {
                    SsLog.e(name + " exited with code " + code);
                    callback.changeState(Constants.State.DEAD);
                }
            }
        };
        watcher.start();
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * Kills the daemon without a DEAD report.
     */
    public void destroy() {
        destroyed = true;
        if (process != null) {
            process.destroy();
        }
        // The join is skipped when destroy runs on the watcher itself, for example from a callback
        // it invoked, since a thread cannot wait for its own end.
        if (watcher != null && watcher != Thread.currentThread()) {
            try {
                watcher.join(EXIT_WAIT_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }
}
