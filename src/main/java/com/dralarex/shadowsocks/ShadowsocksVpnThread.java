/*
 * Runs once per VPN start on its own thread. Each try sleeps, connects a filesystem-namespace
 * LocalSocket to sock_path, queues the tun descriptor, writes one byte so the descriptor is
 * carried, and then closes the socket. A failed connect is kept as lastError and the loop tries
 * again after a longer sleep; after MAX_TRIES failures that error is logged and reported.
 * stopThread, called from another thread, clears isRunning and interrupts the sleep, so a stopped
 * thread returns without calling the callback.
 */
package com.dralarex.shadowsocks;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.dralarex.shadowsocks.log.SsLog;
import com.dralarex.shadowsocks.operator.SsCallback;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Hands the tun descriptor to tun2socks, which cannot inherit it from the app and waits for it on
 * Constants.Path.BASE/sock_path. The descriptor goes as ancillary data of one byte. Connecting is
 * retried while tun2socks starts up; the outcome is reported as State.CONNECTED or State.ERROR.
 */
public class ShadowsocksVpnThread extends Thread {
    private static final int MAX_TRIES = 6;

    private final FileDescriptor tunFd;
    private final SsCallback callback;
    private volatile boolean isRunning = true;

    public ShadowsocksVpnThread(FileDescriptor tunFd, SsCallback callback) {
        super("ShadowsocksVpnThread");
        this.tunFd = tunFd;
        this.callback = callback;
    }

    @Override
    public void run() {
        String path = Constants.Path.BASE + "/sock_path";
        IOException lastError = null;
        // Waits 100 ms, then twice as long before each next try: about 6 s in all.
        for (int tries = 0; tries < MAX_TRIES; tries++) {
            try {
                // For tries 0 to 5, 100L << tries gives 100, 200, 400, 800, 1600 and 3200 ms,
                // which is 6300 ms in total.
                Thread.sleep(100L << tries);
            } catch (InterruptedException e) {
                return;
            }
            if (!isRunning) {
                return;
            }
            LocalSocket socket = new LocalSocket();
            try {
                socket.connect(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
                // The queued descriptor goes out with the next write of normal data, so the write
                // below is what actually delivers it.
                socket.setFileDescriptorsForSend(new FileDescriptor[]{tunFd});
                socket.getOutputStream().write(42);
                // A stop that arrives during the connect still suppresses the CONNECTED report.
                if (isRunning) {
                    callback.changeState(Constants.State.CONNECTED);
                }
                return;
            } catch (IOException e) {
                lastError = e;
            } finally {
                try {
                    // The socket is closed on every path, success included, so each try opens a
                    // fresh socket and none is left open.
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (isRunning) {
            SsLog.e("send tun fd to " + path + " failed => " + lastError);
            callback.changeState(Constants.State.ERROR);
        }
    }

    /**
     * After this the thread reports nothing.
     */
    public void stopThread() {
        isRunning = false;
        interrupt();
    }
}
