/*
 * Tells where the encrypted server list lies and how to check it.
 */
package com.brivotra.shadowsocks.entity;

public class RspServerInfo extends RspBase {
    public String[] hello_list;
    /**
     * Where the encrypted server list file lies.
     */
    public String hello_url;
    /**
     * Digest of that file; empty to skip the check.
     */
    public String checksum;
}
