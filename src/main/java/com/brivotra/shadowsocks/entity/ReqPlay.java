/*
 * The request body that verifies a store purchase. The two-argument constructor leaves
 * install_referrer null, and the three-argument one chains to it first, so the receipt fields are
 * always set before the referrer.
 */
package com.brivotra.shadowsocks.entity;

/**
 * A Google Play purchase for the server to verify: Google's original purchase JSON and its
 * signature, and where the install came from when that is known.
 */
public class ReqPlay {
    public String original_json;
    public String signature;
    public String install_referrer;

    public ReqPlay(String original_json, String signature) {
        this.original_json = original_json;
        this.signature = signature;
    }

    public ReqPlay(String original_json, String signature, String install_referrer) {
        this(original_json, signature);
        this.install_referrer = install_referrer;
    }
}
