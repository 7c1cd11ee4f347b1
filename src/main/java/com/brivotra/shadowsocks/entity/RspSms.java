/*
 * Reply to an SMS request; it reports the real-name grace state.
 */
package com.brivotra.shadowsocks.entity;

public class RspSms extends RspBase {
    /**
     * 1 when the account has entered its real-name grace period.
     */
    public int realname_grace_state;
}
