/*
 * Holds one public, mutable boolean supplied at construction time.
 */
package com.brivotra.shadowsocks.model;

public class FeatureFlag {
    public boolean value;

    public FeatureFlag(boolean value) {
        this.value = value;
    }
}
