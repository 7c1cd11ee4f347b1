/*
 * Mutable wrapper holding one public String text, set at construction.
 */
package com.belmemex.mobile.holder;

public class TextHolder {
    public String text;

    public TextHolder(String text) {
        this.text = text;
    }
}
