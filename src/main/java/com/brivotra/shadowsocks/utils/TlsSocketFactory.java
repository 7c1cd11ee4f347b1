/*
 * Builds its own TLS SSLContext from the given key managers, trust managers and random source, and
 * hands out sockets from its factory with the enabled protocols replaced by exactly TLSv1.1 and
 * TLSv1.2. Each createSocket overload casts the delegate's socket to SSLSocket, sets the protocols
 * and logs what is enabled. Cipher suite queries are forwarded unchanged.
 */
package com.brivotra.shadowsocks.utils;

import com.tordevio.core.log.LogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * 创建的 socket 只启用 TLSv1.1 和 TLSv1.2
 */


public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * This initializer runs before the constructor body; its checked NoSuchAlgorithmException is
     * allowed because the constructor declares it.
     */
    private SSLContext sslContext = SSLContext
            .getInstance("TLS");
    private SSLSocketFactory delegate;

    public TlsSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom secureRandom)
            throws KeyManagementException, NoSuchAlgorithmException {
        // init must come before getSocketFactory, which throws IllegalStateException on a context
        // that has not been initialised; null arguments select the installed defaults.
        sslContext.init(keyManagers, trustManagers, secureRandom);
        delegate = sslContext.getSocketFactory();
    }

    /**
     * Only logs; the socket's settings are not changed.
     */
    private void logEnabledProtocols(Socket socket) {
        if (socket != null && socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) (socket);
            String[] enabledProtocols = sslSocket.getEnabledProtocols();
            if (enabledProtocols != null && enabledProtocols.length > 0) {
                for (String enabledProtocol :
                        enabledProtocols) {
                    LogUtils.d("getEnabledProtocols:" + enabledProtocol);
                }
            }
        }
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        // The cast assumes the delegate returns an SSLSocket; anything else throws
        // ClassCastException.
        SSLSocket sslSocket = (SSLSocket) delegate.createSocket(socket, host,
                port, autoClose);
        // Replacing rather than adding disables every other protocol, such as TLSv1 or TLSv1.3,
        // and an unsupported name throws IllegalArgumentException.
        sslSocket.setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        logEnabledProtocols(sslSocket);
        return sslSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }


    @Override
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {

        SSLSocket socket = (SSLSocket) delegate
                .createSocket(host, port);
        // Here logging runs before setEnabledProtocols, so the log shows the socket's default
        // list; the other overloads log afterwards and show only the two versions.
        logEnabledProtocols(socket);
        socket.setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException, UnknownHostException {

        SSLSocket socket = (SSLSocket) delegate.createSocket(host, port,
                localHost, localPort);
        socket.setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        logEnabledProtocols(socket);
        return socket;
    }


    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {

        SSLSocket socket = (SSLSocket) delegate.createSocket(host, port);
        socket.setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        logEnabledProtocols(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port,
                               InetAddress localHost, int localPort) throws IOException {

        SSLSocket socket = (SSLSocket) delegate.createSocket(host, port,
                localHost, localPort);
        socket.setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        logEnabledProtocols(socket);
        return socket;
    }

}
