/*
 * Holds the server's reply to a Play purchase check. The transaction id and the expiry text are
 * read only through getters.
 */
package com.brivotra.shadowsocks.entity;

/**
 * The server's verdict on a Google Play purchase: the order it became and the new membership end.
 */
public class RspPlay extends RspBase {
    /**
     * Id of the user the reply concerns.
     */
    public int user_id;
    /**
     * Google's order id of the purchase.
     */
    private String channel_transaction_id;
    /**
     * Membership end as display text.
     */
    private String expire_at;

    public String getChannel_transaction_id() {
        return channel_transaction_id;
    }

    public String getExpire_at() {
        return expire_at;
    }
}
