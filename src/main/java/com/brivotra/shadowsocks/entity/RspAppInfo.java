/*
 * Parses the app info answer and offers static readers over the cached copy. Each reader has a
 * fixed fallback, so callers never need a null check: empty texts, use_go on, and the log switch
 * off.
 */
package com.brivotra.shadowsocks.entity;

import java.io.Serializable;

/**
 * The app's static data from the server: banner, push message, share and service links, the
 * texts of the connect screen and the switches of the client.
 */
public class RspAppInfo extends RspBase {
    public String android_push_msg;
    public String android_push_url;
    public String rootview_banner_url;
    public String rootview_banner_direct;
    public String upgrade_package_name;
    public String share_url;
    public String share_content;
    public String customer_service_url;
    public int boot_ads_freq;
    public MessageInfo message_info;
    /**
     * Whether the in-process Go engine, and with it media mode over WebSocket lines, is on.
     */
    public boolean use_go = true;
    public boolean enable_aliyun_log;

    /**
     * The texts of the cached app info; empty texts, never null, when nothing is cached.
     */
    public static MessageInfo getMessageInfo() {
        // getCache may read the preferences on its first call, so the first read can touch
        // storage.
        RspAppInfo cache = getCache(RspAppInfo.class);
        if (cache == null || cache.message_info == null) {
            return new MessageInfo();
        }
        return cache.message_info;
    }

    /**
     * The cached switch; on when no app info is cached, like the VPN core's default.
     */
    public static boolean isUseGo() {
        RspAppInfo cache = getCache(RspAppInfo.class);
        // With no cache this gives true without reading the field.
        return cache == null || cache.use_go;
    }

    /**
     * The cached switch; off when no app info is cached.
     */
    public static boolean isEnableAliyunLog() {
        // Needs both a cached object and the flag set, e.g. a cached copy whose flag is false
        // reads as false.
        RspAppInfo cache = getCache(RspAppInfo.class);
        return cache != null && cache.enable_aliyun_log;
    }

    /**
     * The fields start as empty strings, which is what the fallback in getMessageInfo returns.
     */
    public static class MessageInfo implements Serializable {
        public String disconnect_msg = "";
        public String connected_msg = "";
        public String mobile_binding_promote_msg = "";
        public String mobile_register_promote_msg = "";
    }
}
