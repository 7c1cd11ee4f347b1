/*
 * Holds a store purchase's receipt JSON and its signature as an immutable pair, so the purchase
 * can be sent again.
 */
package com.brivotra.shadowsocks.entity.purchase;

import java.io.Serializable;

/**
 * A store purchase not yet confirmed by the server, kept in a list with Java serialization under
 * "PurchaseCache" so that a restore can send it again.
 */
public class PurchaseCache implements Serializable {
    /**
     * Fixed, so that saved lists stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String originalJson;
    private String signature;

    /**
     * Both values are stored as passed; null is not rejected.
     */
    public PurchaseCache(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
