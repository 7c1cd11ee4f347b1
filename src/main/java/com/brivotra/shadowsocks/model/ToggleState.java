/*
 * Carries a success flag and an int code in public mutable fields, plus an empty nested
 * ToggleOption class.
 */
package com.brivotra.shadowsocks.model;

/**
 * The single-argument constructor leaves code at 0.
 */
public class ToggleState {
    public boolean success;

    public int code;

    public static class ToggleOption {
    }

    public ToggleState(boolean success) {
        this.success = success;
    }

    public ToggleState(boolean success, int code) {
        this.success = success;
        this.code = code;
    }
}
