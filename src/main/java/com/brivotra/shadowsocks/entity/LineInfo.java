/*
 * Carries one server line from the list together with the measurements the device takes on it: the
 * ping fields through getters and setters, and the availability flag and failure count directly.
 * Because it is Serializable with a fixed serialVersionUID, it can be written along with the line
 * list and read back as long as its fields stay compatible.
 */
package com.brivotra.shadowsocks.entity;

import java.io.Serializable;

/**
 * A line (server) of the line list. avgRttMs, lost, deadTimes and available are measured on the
 * device; session is set once a session on the line is open.
 */
public class LineInfo implements Serializable {
    /**
     * Fixed so that stored line lists stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String ipaddr;
    /**
     * The server's load figure, only reported.
     */
    public int load;
    /**
     * The TCP port that availability checks use; 0 for the default.
     */
    public int detectPort;
    /**
     * True for a WebSocket (SSW) line.
     */
    public boolean websocket;
    public String session;
    public int avgRttMs;
    /**
     * Packet loss of the last ping.
     */
    public int lost;
    /**
     * Failed connects since the list was loaded.
     */
    public int deadTimes;
    /**
     * 1 when the last availability check reached the line, else 0.
     */
    public int available;

    /**
     * Only id and name are set here; every other field starts at null or 0 until a measurement or
     * the server fills it.
     */
    public LineInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIpaddr() {
        return ipaddr;
    }

    public int getAvgRttMs() {
        return avgRttMs;
    }

    public void setAvgRttMs(int avgRttMs) {
        this.avgRttMs = avgRttMs;
    }

    public int getLost() {
        return lost;
    }

    public void setLost(int lost) {
        this.lost = lost;
    }

    public boolean isWebSocket() {
        return websocket;
    }

    /**
     * Used in logs and in the connection report's headFive list.
     */
    @Override
    public String toString() {
        return "LineInfo{id=" + id + ", name='" + name + "', ipaddr='" + ipaddr + "', avgRttMs=" + avgRttMs
                + ", lost=" + lost + ", available=" + available + '}';
    }
}
