/*
 * Backs LocalServerSocket with a JDK ServerSocketChannel. The constructor takes the channel that
 * ShadowTunLocalSocket registered for the descriptor. accept() wraps each accepted channel in a
 * new LocalSocket, and close() closes the channel.
 */
package com.dralarex.shadowsocks.device;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;

/**
 * Test helper for the traffic totals (ss-local to TrafficStatsThread): Robolectric's
 * LocalServerSocket has no socket under it, so this one accepts on the JDK Unix server socket of
 * the LocalSocket whose descriptor it is made from (ShadowTunLocalSocket.bind). Applied to every
 * test through src/test/resources/robolectric.properties.
 */
@Implements(LocalServerSocket.class)
public class ShadowTunLocalServerSocket {
    private ServerSocketChannel server;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        // The entry is removed, so each bound descriptor backs only one server socket; a second
        // one on the same descriptor throws.
        server = ShadowTunLocalSocket.BOUND.remove(fd);
        if (server == null) {
            throw new IOException("local socket stand-in: no bound LocalSocket has this descriptor");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowTunLocalSocket) Shadow.extract(socket)).channel = server.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
    }
}
