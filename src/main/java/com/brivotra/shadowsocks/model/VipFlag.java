/*
 * Holds a single public boolean value passed to its constructor.
 */
package com.brivotra.shadowsocks.model;

public class VipFlag {
    public boolean value;

    public VipFlag(boolean value) {
        this.value = value;
    }
}
