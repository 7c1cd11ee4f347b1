/*
 * Runs a background thread that listens on a filesystem-namespace local socket, a Unix domain
 * socket, whose file sits under Constants.Path.BASE, and serves one connection at a time. Each
 * connection must send 16 bytes holding two little-endian 64-bit counters, which go to the
 * TrafficMonitor's updateTotals, after which one zero byte is sent back and the connection is
 * closed. run removes any leftover socket file before binding. If accept fails, run rebuilds the
 * listener. stopThread clears the running flag and closes the listener, so a blocked accept throws
 * and the loop ends.
 */
package com.dralarex.shadowsocks.trafficstats;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.ShadowsocksVpnThread;
import com.dralarex.shadowsocks.log.SsLog;
import com.brivotra.shadowsocks.traffic.TrafficMonitor;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TrafficStatsThread extends Thread {
    String TAG = ShadowsocksVpnThread.class.getSimpleName();
    private String PATH = "";
    private LocalServerSocket serverSocket = null;
    /**
     * Volatile because stopThread writes it from another thread while run's loop reads it.
     */
    private volatile boolean isRunning = true;
    private String serverIp;
    private final TrafficMonitor monitor;

    public TrafficStatsThread(TrafficMonitor monitor) {
        this.monitor = monitor;
        // The socket file at this path is deleted before every bind, because binding a Unix socket
        // to a path that already exists fails.
        this.PATH = Constants.Path.BASE + "/stat_path";
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nulls the field after closing, so run's null check skips accept rather than using a closed
     * listener.
     */
    private void closeServerSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception ignored) {
            }
            serverSocket = null;
        }
    }

    private void handleLocalSocket(LocalSocket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[16];
            // A single read must return all 16 bytes; a short read, or -1 when the peer closes at
            // once, is treated as an error.
            int len = in.read(buffer);

            if (len != 16) {
                throw new IOException("Unexpected traffic stat length");
            }
            // Bytes 0-7 give the first total and bytes 8-15 the second, lowest byte first; for
            // example, 00 04 followed by six zero bytes reads as 0x0400 = 1024.
            ByteBuffer stat = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
            monitor.updateTotals(stat.getLong(0), stat.getLong(8));
            // The zero byte is written only after updateTotals returns, so the peer receives it
            // only once the totals are recorded.
            out.write(0);
            out.flush();
            closeQuietly(in);
            closeQuietly(out);
        } catch (Exception e) {
            SsLog.e("handleLocalSocket() Error when recv traffic stat" + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns false once stopped, which makes run's recovery path break out instead of rebinding
     * after stopThread.
     */
    private boolean initServerSocket() {
        if (!isRunning) {
            return false;
        }
        LocalSocket localSocket = new LocalSocket();
        try {
            LocalSocketAddress endpoint = new LocalSocketAddress(PATH, LocalSocketAddress.Namespace.FILESYSTEM);
            localSocket.bind(endpoint);
            serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());
            return true;
        } catch (IOException e) {
            closeQuietly(localSocket);
            return false;
        }
    }

    @Override
    public void run() {
        new File(PATH).delete();
        if (initServerSocket()) {
            while (isRunning) {
                try {
                    // stopThread can set serverSocket to null from another thread at any time.
                    if (serverSocket != null) {
                        // Blocks until a peer connects; the connection is handled on this thread
                        // before the next accept.
                        LocalSocket socket = serverSocket.accept();
                        //处理请求
                        handleLocalSocket(socket);
                    }
                } catch (Exception e) {
                    SsLog.e("Error when accept socket " + e.getMessage());
                    //接受socket失败时，尝试重新建立
                    // The old listener is closed and its socket file removed, or the bind fails;
                    // without a listener the thread ends rather than spin.
                    closeServerSocket();
                    new File(PATH).delete();
                    if (!initServerSocket()) {
                        break;
                    }
                }
            }
        }
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public void stopThread() {
        isRunning = false;
        closeServerSocket();
    }
}
