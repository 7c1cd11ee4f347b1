package com.brivotra.shadowsocks.model;

/**
 * The single-argument constructor leaves count at 0.
 */
public class ToggleState {
    public boolean flag;

    public int count;

    public static class ToggleOption {
    }

    public ToggleState(boolean flag) {
        this.flag = flag;
    }

    public ToggleState(boolean flag, int count) {
        this.flag = flag;
        this.count = count;
    }
}
