/*
 * Tests whether a TCP connection to a host and port can be opened within the time limit. The
 * socket is always closed again, so a successful connect leaves nothing open.
 */
package com.tordevio.core.net.detect;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One TCP connect to a host and port within a time limit.
 */
public class TcpConnector {
    private final String host;
    private final int port;
    private final int timeoutMs;
    /**
     * Volatile so close on another thread sees the socket that connect just created.
     */
    private volatile Socket socket;

    public TcpConnector(String host, int port, int timeoutMs) {
        this.host = host;
        this.port = port;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Returns normally when the connection was made; else throws why not.
     */
    public void connect() throws IOException {
        Socket s = new Socket();
        // The socket is published before connecting so that close from another thread can abort
        // the blocking connect, which then throws.
        socket = s;
        try {
            // With Socket.connect, a timeout of 0 waits without limit.
            s.connect(new InetSocketAddress(host, port), timeoutMs);
        } finally {
            close();
        }
    }

    public void close() {
        // Read once into a local so the null check and the close act on the same socket.
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
