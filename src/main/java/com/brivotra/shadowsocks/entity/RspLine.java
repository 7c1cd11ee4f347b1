/*
 * Holds the line list with its key and the time of the last ping round, and answers from the
 * cached copy through getLines.
 */
package com.brivotra.shadowsocks.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The line list. Also stored with Java serialization under "ping_lines" with the ping results.
 */
public class RspLine extends RspBase {
    /**
     * Fixed so that a list stored with Java serialization still reads back after compatible
     * changes.
     */
    private static final long serialVersionUID = 1L;

    public ArrayList<LineInfo> lines;
    public LineKeyInfo key;
    /**
     * When the list was last pinged, in milliseconds.
     */
    private long reflash_time;

    public long getReflash_time() {
        return reflash_time;
    }

    public void setReflash_time(long reflash_time) {
        this.reflash_time = reflash_time;
    }

    public boolean hasWsLine() {
        if (lines != null) {
            for (LineInfo line : lines) {
                // Stops at the first WebSocket line; an empty or null list gives false.
                if (line.isWebSocket()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The lines of the cached list; empty, never null, when nothing is cached.
     */
    public static List<LineInfo> getLines() {
        RspLine cache = getCache(RspLine.class);
        if (cache == null || cache.lines == null) {
            return new ArrayList<>();
        }
        // Returns the cached list itself, so a change to it changes the cached copy in memory.
        return cache.lines;
    }
}
