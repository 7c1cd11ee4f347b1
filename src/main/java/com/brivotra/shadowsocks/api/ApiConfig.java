/*
 * Static values shared by the request code: configure overwrites org and mode together, while gson
 * and platform are fixed for the process.
 */
package com.brivotra.shadowsocks.api;

import com.google.gson.Gson;

/**
 * Who the client is towards the API: its organisation (sent as org), its platform (sent as
 * device) and the line mode. The app sets them once, before any request.
 */
public class ApiConfig {
    /**
     * One Gson instance shared by the whole layer.
     */
    public static final Gson gson = new Gson();
    public static final String platform = "android";
    /**
     * The organisation the app belongs to.
     */
    public static String org = "";
    public static String mode = "";

    public static void configure(String org, String lineMode) {
        ApiConfig.org = org;
        mode = lineMode;
    }
}
