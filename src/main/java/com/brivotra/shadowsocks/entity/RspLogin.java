/*
 * Parses the login answer and, through the cache, tells whether someone is logged in and which
 * token and Authorization header to send.
 */
package com.brivotra.shadowsocks.entity;

import android.text.TextUtils;

/**
 * The answer to a login. The cached one stands for the logged-in account.
 */
public class RspLogin extends RspBase {
    /**
     * Text, though misc info carries the id as a number.
     */
    public String user_id;
    public String nick;
    /**
     * Membership end in milliseconds since the epoch, like every time of the client; copied from
     * misc info.
     */
    public long expire_at_time;
    /**
     * The JWT that the server gives with the login; empty in cookie mode.
     */
    public String token;

    public static boolean isLogin() {
        // Any cached login counts, even one whose token is empty.
        return getCache(RspLogin.class) != null;
    }

    /**
     * The token of the cached login, or "" when there is none.
     */
    public static String getToken() {
        RspLogin login = getCache(RspLogin.class);
        return login == null || login.token == null ? "" : login.token;
    }

    /**
     * The value of the Authorization header: "Bearer " and the token, or "" without a token;
     * never null.
     */
    public static String getAuthorization() {
        String token = getToken();
        // E.g. the token "abc" gives "Bearer abc", and a null or empty token gives "".
        return TextUtils.isEmpty(token) ? "" : "Bearer " + token;
    }
}
