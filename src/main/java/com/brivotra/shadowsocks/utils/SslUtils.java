/*
 * Builds a TLS socket factory and trust manager from optional server certificate streams and an
 * optional BKS client key store. loadTrustManagers puts each certificate into an in-memory key
 * store and loadKeyManagers opens the client key store. When certificates load,
 * FallbackTrustManager accepts a server chain the system trust store accepts and otherwise asks
 * the custom one; without them the system trust manager is used alone. buildSslContext returns the
 * chosen trust manager together with the factory built from it in an SslConfig.
 */
package com.brivotra.shadowsocks.utils;

import com.tordevio.core.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslUtils {
    /**
     * Returns the first X509TrustManager in the array, or null if there is none.
     */
    private static X509TrustManager findX509Manager(TrustManager[] tms) {
        for (TrustManager tm : tms) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }

    /**
     * Either input may be absent: no certificate streams means system trust only, and a client key
     * needs both keyStoreStream and keyStorePassword. Failures while looking up the factory
     * algorithm, managing keys or opening the system key store are rethrown as AssertionError.
     */
    public static SslConfig buildSslContext(final InputStream[] inputStreams, final InputStream keyStoreStream, final String keyStorePassword) {
        SslConfig sslConfig = new SslConfig();

        try {
            LogUtils.i("getSslSocketFactory start..."+Boolean.toString(keyStoreStream != null ));

            TrustManager[] trustManagers = loadTrustManagers(inputStreams);
            KeyManager[] keyManagers = loadKeyManagers(keyStoreStream,keyStorePassword);


            if(keyManagers != null && keyManagers.length > 0){
                LogUtils.i("getSslSocketFactory "+Integer.toString(keyManagers.length));
            }else{
                LogUtils.i("getSslSocketFactory keyManagers==null");
            }

            X509TrustManager trustManager;
            // Null here means no streams were given or loading them failed; either way only the
            // system store is used.
            if (trustManagers != null) {
                trustManager = new FallbackTrustManager(findX509Manager(trustManagers));
            } else {
                // no custom certificates: use the system trust store
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                trustManager = findX509Manager(factory.getTrustManagers());
            }

            // The same trust manager goes to the factory and to the returned config, so both agree
            // on what is trusted.
            sslConfig.sslFactory = new TlsSocketFactory(keyManagers, new TrustManager[]{trustManager}, null);
            sslConfig.trustManager = trustManager;
            return sslConfig;
        } catch (NoSuchAlgorithmException e) {
            LogUtils.i("NoSuchAlgorithmException...");
            throw new AssertionError(e);
        } catch (KeyManagementException e) {
            LogUtils.i("KeyManagementException...");
            throw new AssertionError(e);
        } catch (KeyStoreException e){
            LogUtils.i("KeyStoreException...");
            throw new AssertionError(e);
        }
    }

    /**
     * Trusts a server chain when either the system store or the custom certificate store accepts
     * it.
     */
    private static class FallbackTrustManager implements X509TrustManager {

        private X509TrustManager systemTm;
        private X509TrustManager customTm;

        public FallbackTrustManager(X509TrustManager customTm) throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            systemTm = findX509Manager(factory.getTrustManagers());
            this.customTm = customTm;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // System store first; only if it rejects the chain is the custom store tried, and that
            // store's exception reaches the caller.
            try {
                systemTm.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                customTm.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Certificates are stored under aliases "0", "1", and so on, in stream order, and each stream
     * is closed after it is read, ignoring close errors. Any failure is printed and returns null,
     * so the caller falls back to the system store.
     */
    private static TrustManager[] loadTrustManagers(InputStream... inputStreams) {
        if (inputStreams == null || inputStreams.length <= 0) {
            return null;
        }
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initializes an empty in-memory store, which must happen before entries
            // can be added.
            keyStore.load(null);
            int index = 0;
            for (InputStream inputStream : inputStreams) {
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(inputStream));
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                }
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            return trustManagerFactory.getTrustManagers();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static KeyManager[] loadKeyManagers(InputStream keyStoreStream,String keyStorePassword) {
        // Without both the stream and the password no client certificate is offered.
        if (keyStoreStream == null || keyStorePassword == null) {
            //no client certificate can be retrieved
            return null;
        }
        KeyManagerFactory keyManagerFactory = null;
        try {
            // The store is read as BKS and the same password unlocks both the store and its keys.
            // Any failure is logged and returns null, so connections then carry no client
            // certificate.
            KeyStore ks = KeyStore.getInstance("BKS");
            ks.load(keyStoreStream, keyStorePassword.toCharArray());
            String defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
            keyManagerFactory = KeyManagerFactory.getInstance(defaultAlgorithm);
            keyManagerFactory.init(ks, keyStorePassword.toCharArray());
            return keyManagerFactory.getKeyManagers();
        } catch (KeyStoreException e) {
            LogUtils.i("prepareKeyManager KeyStoreException...");
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            LogUtils.i("prepareKeyManager NoSuchAlgorithmException...");
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            LogUtils.i("prepareKeyManager UnrecoverableKeyException...");
            e.printStackTrace();
        } catch (CertificateException e) {
            LogUtils.i("prepareKeyManager CertificateException...");
            e.printStackTrace();
        } catch (IOException e) {
            LogUtils.i("prepareKeyManager IOException...");
            e.printStackTrace();
        } catch (Exception e) {
            LogUtils.i("prepareKeyManager Exception...");
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Result of buildSslContext; trustManager is the same object that sslFactory was built with.
     */
    public static class SslConfig{
        /**
         * {@link javax.net.ssl.X509TrustManager}
         */
        public X509TrustManager trustManager;
        /**
         * {@link javax.net.ssl.SSLSocketFactory}
         */
        public SSLSocketFactory sslFactory;
    }
}
