/*
 * Plain holder for a cc value, a phone and an email, which UserManager stores as JSON; each
 * constructor sets only its own fields and leaves the rest null.
 */
package com.brivotra.shadowsocks.user;

import com.tordevio.core.entity.Entity;

public class BindUser implements Entity {
    public String cc;
    public String phone;
    public String email;

    @Override
    public String toString() {
        return "BindUser{" +
                "cc='" + cc + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                '}';
    }

    /**
     * UserManager builds one of these with an empty email as its empty default.
     */
    public BindUser(String email) {
        this.email = email;
    }

    public BindUser(String cc, String phone, String email) {
        this.cc = cc;
        this.phone = phone;
        this.email = email;
    }

    public BindUser(String cc, String phone) {
        this.cc = cc;
        this.phone = phone;
    }
}
