/*
 * Mutable boolean holder; the no-argument constructor leaves value false.
 */
package com.brivotra.shadowsocks.model;

public class BoolFlag {
    public boolean value;

    public BoolFlag() {
    }

    public BoolFlag(boolean value) {
        this.value = value;
    }
}
