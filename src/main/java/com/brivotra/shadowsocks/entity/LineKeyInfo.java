/*
 * Holds a key's expiry and tests it against the client clock.
 */
package com.brivotra.shadowsocks.entity;

import com.brivotra.shadowsocks.utils.TimeUtils;

import java.io.Serializable;

/**
 * The key that comes with the line list in JWT mode; the cached lines are used only while it
 * holds.
 */
public class LineKeyInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * In milliseconds since the epoch, like every time of the client.
     */
    public long expire_at_time;

    /**
     * An expiry equal to the current time, or one left at 0, already counts as expired.
     */
    public boolean isExp() {
        return expire_at_time <= TimeUtils.getCurrentTime();
    }
}
