/*
 * Mutable wrapper holding one public int value, set at construction.
 */
package com.belmemex.mobile.holder;

public class IntHolder {

    public int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
