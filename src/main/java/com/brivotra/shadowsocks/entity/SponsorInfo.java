/*
 * One entry of a sponsor list page, holding its nickname.
 */
package com.brivotra.shadowsocks.entity;

import java.io.Serializable;

public class SponsorInfo implements Serializable {
    public String nick;
}
