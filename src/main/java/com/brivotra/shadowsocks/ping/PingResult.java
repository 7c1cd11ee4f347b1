/*
 * Holds one host's ping outcome, with delay in whole milliseconds and lost as a percentage.
 * PingExecutor sets delay 0 and lost 100 on a failed ping, so a zero delay alone does not mean
 * success.
 */
package com.brivotra.shadowsocks.ping;

public class PingResult {
    String host;
    int delay;
    int lost;
    boolean success;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getHost() {
        return host;
    }

    public int getLost() {
        return lost;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "PingResult{" +
                "host='" + host + '\'' +
                ", delay=" + delay +
                ", lost=" + lost +
                ", isSuccess=" + success +
                '}';
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setLost(int lost) {
        this.lost = lost;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
