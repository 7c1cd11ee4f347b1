/*
 * Parses a session answer: the line it belongs to, the session string and the raw configuration,
 * kept untyped as a map of String to Object.
 */
package com.brivotra.shadowsocks.entity;

import java.util.HashMap;

/**
 * A session opened on a line. The cached one is reused for 11 hours.
 */
public class RspConnect extends RspBase {
    public int lineId;
    public String session;
    /**
     * The proxy configuration of the session, as the server sends it; only its presence is checked
     * here.
     */
    public HashMap<String, Object> config;

    public int getLineId() {
        return lineId;
    }
}
