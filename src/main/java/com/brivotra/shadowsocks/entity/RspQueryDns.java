/*
 * Holds a DNS JSON reply, and can store one resolved address as the cached reply.
 */
package com.brivotra.shadowsocks.entity;

/**
 * A DNS-over-HTTPS JSON reply; the field name follows that format.
 */
public class RspQueryDns extends RspBase {
    public DnsAnswer[] Answer;

    /**
     * Caches the address found for the API host as a one-answer reply.
     */
    public static void setCache(String ip) {
        // Only data is set here; every other field of the answer keeps its default.
        DnsAnswer answer = new DnsAnswer();
        answer.data = ip;
        RspQueryDns rsp = new RspQueryDns();
        rsp.Answer = new DnsAnswer[]{answer};
        rsp.setCache();
    }
}
