/*
 * Holds a store purchase's receipt (original JSON and signature) and the server's charge id; the
 * static purchasePanding field is one process-wide slot, not tied to any instance.
 */
package com.brivotra.shadowsocks.billing;

import java.io.Serializable;

/**
 * A store purchase whose charge the server has not marked paid yet. While purchasePanding is set,
 * every resumed screen claims the charge again.
 */
public class Purchase implements Serializable {
    public static Purchase purchasePanding;

    public int chargeId;
    private String originalJson;
    private String signature;

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
