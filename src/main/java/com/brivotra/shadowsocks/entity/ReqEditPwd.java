/*
 * Plain public fields, all null until the caller fills them in.
 */
package com.brivotra.shadowsocks.entity;

/**
 * The body of a password change: the current password and the new one twice.
 */
public class ReqEditPwd {
    public String oldpassword;
    public String newpassword1;
    public String newpassword2;
}
