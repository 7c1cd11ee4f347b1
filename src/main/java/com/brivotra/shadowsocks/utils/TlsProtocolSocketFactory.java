/*
 * Wraps the socket factory of a given SSLContext so that every socket it creates also has TLSv1.1
 * and TLSv1.2 enabled. Each createSocket overload delegates first and then passes the result
 * through enableTlsProtocols. Cipher suite queries are forwarded unchanged.
 */
package com.brivotra.shadowsocks.utils;

import com.tordevio.core.log.LogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 在 socket 已启用的协议之外再启用 TLSv1.1 和 TLSv1.2
 */


public class TlsProtocolSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;

    /**
     * The context must already be initialised, because SSLContext.getSocketFactory throws
     * IllegalStateException otherwise.
     */
    public TlsProtocolSocketFactory(SSLContext sslContext) throws KeyManagementException, NoSuchAlgorithmException {
        delegate = sslContext.getSocketFactory();
    }

    private Socket enableTlsProtocols(Socket socket) {
        // A null or non-SSL socket is returned unchanged.
        if (socket != null && socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) (socket);
            String[] enabledProtocols = sslSocket.getEnabledProtocols();
            List<String> finalEnabledProtocols = new ArrayList<>();
            // The two versions come first and the socket's existing ones follow, so a socket with
            // only TLSv1 enabled ends up with TLSv1.1, TLSv1.2, TLSv1.
            Collections.addAll(finalEnabledProtocols, "TLSv1.1", "TLSv1.2");
            if (enabledProtocols != null && enabledProtocols.length > 0) {
                for (String enabledProtocol :
                        enabledProtocols) {
                    LogUtils.d("getEnabledProtocols:" + enabledProtocol);
                }
                finalEnabledProtocols.addAll(Arrays.asList(enabledProtocols));
            }
            // setEnabledProtocols throws IllegalArgumentException if the socket does not support
            // one of these names, and that exception reaches the createSocket caller.
            sslSocket.setEnabledProtocols(finalEnabledProtocols.toArray(new String[finalEnabledProtocols.size()]));
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        Socket sslSocket = delegate.createSocket(socket, host,
                port, autoClose);
        return enableTlsProtocols(sslSocket);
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
    public Socket createSocket(String host, int port) throws IOException {

        Socket socket = delegate
                .createSocket(host, port);
        return enableTlsProtocols(socket);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException {
        Socket socket = delegate.createSocket(host, port,
                localHost, localPort);
        return enableTlsProtocols(socket);
    }


    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {

        Socket socket = delegate.createSocket(host, port);
        return enableTlsProtocols(socket);
    }

    @Override
    public Socket createSocket(InetAddress host, int port,
                               InetAddress localHost, int localPort) throws IOException {
        Socket socket = delegate.createSocket(host, port,
                localHost, localPort);
        return enableTlsProtocols(socket);
    }

}
