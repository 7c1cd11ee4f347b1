/*
 * Pairs a line with the outcome of one availability check so that both come back together;
 * toString reads lineInfo's fields, so lineInfo must not be null there.
 */
package com.brivotra.shadowsocks.available;

import androidx.annotation.NonNull;

import com.brivotra.shadowsocks.entity.LineInfo;

/**
 * Whether a line's detect port answered.
 */
public class AvailableResult {
    public final boolean available;
    public final LineInfo lineInfo;

    public AvailableResult(boolean available, LineInfo lineInfo) {
        this.available = available;
        this.lineInfo = lineInfo;
    }

    @NonNull
    @Override
    public String toString() {
        return "AvailableResult{available=" + available + ", line=" + lineInfo.id + " " + lineInfo.ipaddr + "}";
    }
}
