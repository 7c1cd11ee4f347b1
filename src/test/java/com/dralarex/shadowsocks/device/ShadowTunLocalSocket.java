/*
 * Makes an Android LocalSocket under Robolectric carry real bytes over JDK Unix-domain channels.
 * connect opens the one SocketChannel that both stream getters wrap, so connect must come first or
 * they throw. bind instead opens a server channel and files it in BOUND under the descriptor that
 * getFileDescriptor returns. Both go through onPath, which rejects non-FILESYSTEM addresses and
 * shortens long paths with a temporary link.
 */
package com.dralarex.shadowsocks.device;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper for the tun handover (ShadowsocksVpnThread to tun2socks): Robolectric's LocalSocket
 * has no socket under it, so this one connects a JDK Unix socket to a FILESYSTEM address and
 * writes and reads through it. The JDK cannot send descriptors as ancillary data, so the
 * descriptors of setFileDescriptorsForSend are kept, not sent: the tun stand-in has no packets
 * to carry anyway. A bound one (TrafficStatsThread's stat_path) listens through a JDK Unix server
 * socket, which ShadowTunLocalServerSocket takes by the descriptor that getFileDescriptor gives.
 * Applied to every test through src/test/resources/robolectric.properties.
 */
@Implements(LocalSocket.class)
public class ShadowTunLocalSocket {
    /**
     * Concurrent because any instance on any thread may add to it. FileDescriptor keeps Object's
     * identity equals, so an entry is found only with the very object that bind stored. This class
     * only adds entries and never removes them.
     */
    static final Map<FileDescriptor, ServerSocketChannel> BOUND = new ConcurrentHashMap<>();
    /**
     * Null until a connect works. close does not clear it, so connecting a closed socket again
     * throws "already connected".
     */
    SocketChannel channel;
    private FileDescriptor[] toSend;
    private FileDescriptor bound;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (channel != null) {
            throw new IOException("already connected");
        }
        SocketChannel opened = SocketChannel.open(StandardProtocolFamily.UNIX);
        onPath(endpoint, opened, path -> opened.connect(UnixDomainSocketAddress.of(path)));
        channel = opened;
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        ServerSocketChannel opened = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        onPath(endpoint, opened, path -> opened.bind(UnixDomainSocketAddress.of(path)));
        bound = new FileDescriptor();
        BOUND.put(bound, opened);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return bound;
    }

    private interface PathCall {
        void run(Path path) throws IOException;
    }

    /**
     * Runs the call on the endpoint's path, closing the channel when it fails. A Unix socket path
     * holds at most 107 bytes, and Robolectric's files folders are longer: a short symbolic link to
     * the folder stands in the path.
     */
    private static void onPath(LocalSocketAddress endpoint, Closeable opened, PathCall call) throws IOException {
        Path path = Path.of(endpoint.getName());
        Path link = null;
        try {
            if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
                throw new IOException("local socket stand-in: only FILESYSTEM addresses: " + endpoint.getName());
            }
            // Example: a 130-byte name ending in /stat_path becomes the temp folder's d/stat_path,
            // where d links to the name's parent folder. The result is short only if the temp
            // folder's own path is short.
            if (endpoint.getName().getBytes().length >= 100 && path.getParent() != null) {
                link = Files.createTempDirectory("ls");
                Files.createSymbolicLink(link.resolve("d"), path.getParent().toAbsolutePath());
                path = link.resolve("d").resolve(path.getFileName());
            }
            call.run(path);
        } catch (IOException | RuntimeException e) {
            // Closing keeps a failed connect or bind from leaking the channel, and a
            // RuntimeException is wrapped so that callers see only IOException.
            opened.close();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            // The kernel follows the link while binding or connecting, so the socket file lives in
            // the real folder and outlasts the link.
            if (link != null) {
                Files.deleteIfExists(link.resolve("d"));
                Files.deleteIfExists(link);
            }
        }
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        // The timeout is ignored.
        connect(endpoint);
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        // The array is kept as given, not copied, and a later call replaces it.
        toSend = fds;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        // Each call wraps the same channel. Closing any of these streams closes the channel, and
        // with it the other direction too.
        return Channels.newOutputStream(connected());
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return Channels.newInputStream(connected());
    }

    @Implementation
    protected void close() throws IOException {
        // A server channel opened by bind stays open in BOUND.
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * The descriptors the last setFileDescriptorsForSend named.
     */
    public FileDescriptor[] descriptorsToSend() {
        return toSend;
    }

    private SocketChannel connected() throws IOException {
        if (channel == null) {
            throw new IOException("not connected");
        }
        return channel;
    }
}
