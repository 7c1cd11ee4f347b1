/*
 * Builds login request bodies, with one constructor or factory for each way of logging in; each
 * sets only its own fields and leaves the rest null. isJwt reads the cached login to tell which
 * authentication mode is active.
 */
package com.brivotra.shadowsocks.entity;

import android.text.TextUtils;

import com.tordevio.core.entity.MacInfo;

/**
 * The body of a login. Which fields are set tells the way of logging in: username (an email or
 * the name that registration gave) and password; cc, phone and password; cc, phone and sms_code;
 * or a ticket (a token or a scanned QR login).
 */
public class ReqLogin {
    public String username;
    public String password;
    public String cc;
    public String phone;
    public String sms_code;
    public String ticket;
    public String mac;
    public String device_id;

    /**
     * Private, so that the factories start from an object whose fields are all null.
     */
    private ReqLogin() {
    }

    public ReqLogin(String ticket) {
        this.ticket = ticket;
    }

    /**
     * username may be an email or the name that registration gave.
     */
    public ReqLogin(MacInfo macInfo, String username, String password) {
        // The device identity is optional: without a MacInfo, mac and device_id stay null.
        if (macInfo != null) {
            this.mac = macInfo.mac;
            this.device_id = macInfo.deviceId;
        }
        this.username = username;
        this.password = password;
    }

    /**
     * A login with an SMS code.
     */
    public ReqLogin(String cc, String phone, String sms_code) {
        this.cc = cc;
        this.phone = phone;
        this.sms_code = sms_code;
    }

    /**
     * Unlike the MacInfo constructor, this sends no device identity.
     */
    public static ReqLogin createByEmail(String username, String password) {
        ReqLogin req = new ReqLogin();
        req.username = username;
        req.password = password;
        return req;
    }

    /**
     * Phone and password, again without any device identity.
     */
    public static ReqLogin createByPhone(String cc, String phone, String password) {
        ReqLogin req = new ReqLogin();
        req.cc = cc;
        req.phone = phone;
        req.password = password;
        return req;
    }

    /**
     * JWT mode: the cached login came with a token, which then authorizes the requests; otherwise
     * the session lives in the cookie.
     */
    public static boolean isJwt() {
        // isEmpty treats both null and "" as no token, and getToken already returns "" when no
        // login is cached.
        return !TextUtils.isEmpty(RspLogin.getToken());
    }
}
