/*
 * Holds two public int fields, first and second, assigned together.
 */
package com.brivotra.shadowsocks.model;

public class PortRange {
    public int first;
    public int second;

    public PortRange(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
