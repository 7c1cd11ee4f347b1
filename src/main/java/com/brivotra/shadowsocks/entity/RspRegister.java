/*
 * Stores and edits the cached registration answer that holds the login credentials. Each static
 * helper reads the cached instance, changes some fields and writes it back with setCache, so the
 * cache is the only state the helpers share.
 */
package com.brivotra.shadowsocks.entity;

import android.text.TextUtils;

/**
 * The answer to a device registration: the account's credentials, and, when the device is already
 * bound (code 40007), the bound contact. The cached one holds the credentials that are replayed to
 * log in again, whichever way they were first entered.
 */
public class RspRegister extends RspBase {
    public String username;
    public String password;
    public String cc;
    public String phone;
    public String email;

    /**
     * Caches the credentials of the last successful login.
     */
    public static void setCache(String username, String password) {
        // Starts from the cached instance, so cc, phone and email survive a change of credentials.
        RspRegister register = cacheOrNew();
        register.username = username;
        register.password = password;
        register.setCache();
    }

    /**
     * Updates the email of the cached credentials. A username that is an email address (a login
     * by email) is replaced too, so that the next replayed login uses the new address. Nothing
     * happens when no credentials are cached.
     */
    public static void setCacheMail(String email) {
        RspRegister register = getCache(RspRegister.class);
        if (register == null) {
            return;
        }
        // A username that holds "@" is taken as an email login and follows the new email; any
        // other username, such as a phone number, stays as it is.
        if (!TextUtils.isEmpty(register.username) && register.username.contains("@")) {
            register.username = email;
        }
        register.email = email;
        register.setCache();
    }

    /**
     * Replaces the cached password and returns the cached credentials.
     */
    public static RspRegister setCachePassword(String password) {
        // Unlike setCacheMail, this creates a fresh record when nothing is cached, so the returned
        // object is never null.
        RspRegister register = cacheOrNew();
        register.password = password;
        register.setCache();
        return register;
    }

    private static RspRegister cacheOrNew() {
        RspRegister register = getCache(RspRegister.class);
        return register != null ? register : new RspRegister();
    }
}
