package com.brivotra.shadowsocks.entity;

/**
 * The body of a password change: the new password twice.
 */
public class ReqEditPwd {
    public String newpassword1;
    public String newpassword2;
}
