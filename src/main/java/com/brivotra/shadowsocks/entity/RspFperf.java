/*
 * Parses the answer to starting a speed test into one port number.
 */
package com.brivotra.shadowsocks.entity;

/**
 * A speed test started on a line host; port is where its TCP test listens.
 */
public class RspFperf extends RspBase {
    public int port;
}
