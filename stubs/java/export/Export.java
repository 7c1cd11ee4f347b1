// Stand-in for export.Export, the gomobile binding of the Go VPN engine (libgojni.so), which
// cannot load on this JVM: the speed test really connects and measures, the log path is kept and
// written to, and the proxy starts (startTCPUDP, startWebsocket) open a real listener on
// 127.0.0.1:localPort where the engine's SOCKS port would be. That listener takes connections and
// closes them at once: nothing is proxied, as there is no engine. A start fails as the engine's
// would when localPort cannot be bound; stopTCPUDP and stopWebsocket close the listener.
package export;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Export {
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static String logPath;
    /**
     * The listener of the running start, or null.
     */
    private static ServerSocket socksPort;

    private Export() {
    }

    /**
     * Later calls append their log lines to this file.
     */
    public static synchronized void setlogOut(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        logPath = path;
        log("log to " + path);
    }

    public static synchronized void finishLog() {
        log("log finished");
        logPath = null;
    }

    public static void startTCPUDP(String host, long port, String method, String password, long localPort,
                                   boolean flag) throws Exception {
        listen(String.format(Locale.US, "startTCPUDP %s:%d %s local %d", host, port, method, localPort), localPort);
    }

    public static void startWebsocket(String host, String url, String username, long port, String method,
                                      String password, long localPort, boolean flag) throws Exception {
        listen(String.format(Locale.US, "startWebsocket %s:%d %s %s local %d", host, port, url, method, localPort),
                localPort);
    }

    /**
     * Closes the listener of the last start, if any.
     */
    public static void stopTCPUDP() {
        log("stopTCPUDP");
        closeListener();
    }

    public static void stopWebsocket() {
        log("stopWebsocket");
        closeListener();
    }

    /**
     * A new start replaces the running one. The accept thread closes each connection it takes
     * and ends when the listener closes.
     */
    private static synchronized void listen(String call, long localPort) throws Exception {
        closeListener();
        final ServerSocket listener = new ServerSocket();
        try {
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), (int) localPort));
        } catch (IOException e) {
            listener.close();
            String message = call + " failed: " + e;
            log(message);
            throw new Exception(message, e);
        }
        socksPort = listener;
        log(call + ": listening on 127.0.0.1:" + localPort + " (stand-in, nothing is proxied)");
        Thread acceptor = new Thread("export stand-in socks " + localPort) {
            @Override
            public void run() {
                while (!listener.isClosed()) {
                    try {
                        listener.accept().close();
                    } catch (IOException e) {
                        // Closed by stop, or a connection that went away.
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static synchronized void closeListener() {
        if (socksPort != null) {
            try {
                socksPort.close();
            } catch (IOException ignored) {
            }
            socksPort = null;
        }
    }

    /**
     * Connects to address ("host:port"), times the connect as the round trip, then reads what the
     * server sends until it closes or duration seconds have passed. Nothing is sent.
     */
    public static TcpResult fperfTCPClient(String address, long duration) throws Exception {
        int colon = address.lastIndexOf(':');
        if (colon <= 0) {
            throw new Exception("fperf: address is not host:port: " + address);
        }
        String host = address.substring(0, colon);
        int port = Integer.parseInt(address.substring(colon + 1));
        log("fperf " + address + " for " + duration + " s");
        Socket socket = new Socket();
        try {
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            long connected = System.nanoTime();
            long end = connected + duration * 1_000_000_000L;
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[64 * 1024];
            long received = 0;
            while (true) {
                long leftMs = (end - System.nanoTime()) / 1_000_000;
                if (leftMs <= 0) {
                    break;
                }
                socket.setSoTimeout((int) Math.min(leftMs, Integer.MAX_VALUE));
                int n;
                try {
                    n = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (n < 0) {
                    break;
                }
                received += n;
            }
            TcpResult result = new TcpResult((System.nanoTime() - connected) / 1e9,
                    (connected - start) / 1e6, received * 8, 0);
            log("fperf " + address + " => " + result);
            return result;
        } finally {
            socket.close();
        }
    }

    /**
     * Appends a line to the log file while one is set. A file that cannot be written loses the
     * line, as a log may.
     */
    private static synchronized void log(String line) {
        if (logPath == null) {
            return;
        }
        try {
            Writer writer = new FileWriter(logPath, true);
            try {
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                        + " " + line + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException ignored) {
        }
    }
}
