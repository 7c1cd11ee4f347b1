package com.brivotra.shadowsocks.entity;

import java.io.Serializable;

/**
 * One answer record of a DNS-over-HTTPS JSON reply.
 */
public class DnsAnswer implements Serializable {
    /**
     * The address.
     */
    public String data;
}
