/*
 * Wraps one public, mutable String field called name, set at construction.
 */
package com.brivotra.shadowsocks.model;

public class TokenHolder {
    public String name;

    public TokenHolder(String name) {
        this.name = name;
    }
}
