/*
 * Parses the address answer; getIpRegion reads the region from the cached copy and turns a missing
 * cache or region into an empty string.
 */
package com.brivotra.shadowsocks.entity;

/**
 * The client's public address as the server sees it, and its region.
 */
public class RspIp extends RspBase {
    private String ip;
    private String region;

    public String getIp() {
        return ip;
    }

    /**
     * The region of the cached address, or "".
     */
    public static String getIpRegion() {
        RspIp cache = getCache(RspIp.class);
        return cache == null || cache.region == null ? "" : cache.region;
    }
}
