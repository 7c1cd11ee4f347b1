/*
 * Builds the body of a password reset: the constructor fills the fields that both ways share, and
 * byPhone adds the new password.
 */
package com.brivotra.shadowsocks.entity;

/**
 * The body of a password reset, by email (type "email") or by phone with an SMS code (type
 * "phone"); the fields of the other way stay empty. A reset by phone carries the new password.
 */
public class ReqForgetPassword {
    public String type;
    public String email;
    public String cc;
    public String phone;
    public String sms_code;
    public String password;

    /**
     * Leaves password null; only byPhone sets it.
     */
    public ReqForgetPassword(String type, String email, String cc, String phone, String sms_code) {
        this.type = type;
        this.email = email;
        this.cc = cc;
        this.phone = phone;
        this.sms_code = sms_code;
    }

    /**
     * A reset by phone: the SMS code proves the phone, and the password becomes the new one.
     */
    public static ReqForgetPassword byPhone(String cc, String phone, String sms_code, String password) {
        // email is set to an empty string rather than left null.
        ReqForgetPassword request = new ReqForgetPassword("phone", "", cc, phone, sms_code);
        request.password = password;
        return request;
    }
}
