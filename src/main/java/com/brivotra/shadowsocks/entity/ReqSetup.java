/*
 * The request body of an account setup; the only constructor fixes action to "register".
 */
package com.brivotra.shadowsocks.entity;

/**
 * The body of an account setup; action "register" creates an account with a phone, a password
 * and an SMS code, which needs no login.
 */
public class ReqSetup {
    public String action;
    public String cc;
    public String phone;
    /**
     * No constructor sets it, so it stays null unless a caller assigns it.
     */
    public String email;
    public String password;
    public String sms_code;

    public ReqSetup(String cc, String phone, String password, String sms_code) {
        this.action = "register";
        this.cc = cc;
        this.phone = phone;
        this.password = password;
        this.sms_code = sms_code;
    }
}
