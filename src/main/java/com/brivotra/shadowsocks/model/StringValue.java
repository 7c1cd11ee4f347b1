/*
 * Wraps one public, mutable String field named text, set at construction.
 */
package com.brivotra.shadowsocks.model;

public class StringValue {
    public String text;

    public StringValue(String text) {
        this.text = text;
    }
}
