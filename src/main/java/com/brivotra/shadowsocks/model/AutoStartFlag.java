/*
 * Wraps a single public, mutable boolean set by its constructor.
 */
package com.brivotra.shadowsocks.model;

public class AutoStartFlag {
    public boolean value;

    public AutoStartFlag(boolean value) {
        this.value = value;
    }
}
