/*
 * Replaces parseNumericAddressNoThrow so that only address literals parse and host names are left
 * unresolved.
 */
package com.dralarex.shadowsocks.device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Test helper for the device's libcore: as on Android, only a literal address is a numeric one.
 * Robolectric's own shadow resolves any host name instead, so that the OSS SDK (which asks
 * InetAddresses.isNumericAddress) takes every endpoint's host for an address. It is applied to
 * every test through src/test/resources/robolectric.properties.
 */
@Implements(className = "libcore.net.InetAddressUtils", isInAndroidSdk = false)
public class ShadowAddressLiterals {
    /**
     * Four dot-separated groups of one to three digits; the range of each group is not checked
     * here.
     */
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    @Implementation
    protected static InetAddress parseNumericAddressNoThrow(String address) {
        // A null, or text that is neither dotted digits nor contains a colon, returns null without
        // any lookup; anything with a colon is tried as IPv6.
        if (address == null || !(IPV4.matcher(address).matches() || address.contains(":"))) {
            return null;
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
