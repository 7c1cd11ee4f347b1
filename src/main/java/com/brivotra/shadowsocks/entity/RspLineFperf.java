/*
 * Parses a speed-test plan and sums the durations of its lines into the total run time.
 */
package com.brivotra.shadowsocks.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The lines of a speed-test plan.
 */
public class RspLineFperf extends RspBase {
    public List<TestLine> testLines;

    /**
     * The sum of the lines' durations, in seconds.
     */
    public int getAllDuration() {
        int total = 0;
        if (testLines != null) {
            for (TestLine line : testLines) {
                // E.g. lines of 30, 60 and 30 seconds give 120; a null list gives 0.
                total += line.duration;
            }
        }
        return total;
    }

    /**
     * One line of the plan; getAllDuration adds up its duration.
     */
    public static class TestLine implements Serializable {
        /**
         * Where the fperf API of the line answers, with port.
         */
        public String host;
        public int port;
        /**
         * Where the TCP test connects.
         */
        public String ip;
        /**
         * Seconds.
         */
        public int duration;
    }
}
