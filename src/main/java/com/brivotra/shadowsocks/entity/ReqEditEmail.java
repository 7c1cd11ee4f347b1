/*
 * A request body whose only field is one email address.
 */
package com.brivotra.shadowsocks.entity;

public class ReqEditEmail {
    public String email;
}
