/*
 * The request body of a charge claim; the constructor sets both receipt fields once, passing them
 * through unchanged.
 */
package com.brivotra.shadowsocks.entity;

/**
 * Claims a pending charge with the store's purchase JSON and signature.
 */
public class ReqClaimCharge {
    public String original_json;
    public String signature;

    public ReqClaimCharge(String original_json, String signature) {
        this.original_json = original_json;
        this.signature = signature;
    }
}
