/*
 * Helpers for talking to the API server: an SSL setup built from an optional shipped certificate,
 * and a syntax check that tells whether a host string is an IP literal.
 */
package com.brivotra.shadowsocks.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class IpUtils {
    /**
     * The certificate (PEM or DER) of the API server's issuer, shipped in the assets.
     */
    public static final String API_CERT_ASSET = "api_server.crt";

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    /**
     * Loose: any run of hex digits, colons and dots with at least one colon, so ::1 matches.
     */
    private static final Pattern IPV6 = Pattern.compile("^[0-9a-fA-F:]*:[0-9a-fA-F:.]*$");

    /**
     * TLS that trusts the system's authorities and the API server's certificate from the assets.
     */
    public static SslUtils.SslConfig createSslContext(Context context) {
        InputStream cert = null;
        try {
            cert = context.getAssets().open(API_CERT_ASSET);
        } catch (IOException e) {
            // no certificate shipped: the system's authorities alone
        }
        // When the asset can't be opened, null is passed instead of an array.
        return SslUtils.buildSslContext(cert == null ? null : new InputStream[]{cert}, null, null);
    }

    public static boolean isIpAddress(String host) {
        return host != null && (IPV4.matcher(host).matches() || IPV6.matcher(host).matches());
    }
}
