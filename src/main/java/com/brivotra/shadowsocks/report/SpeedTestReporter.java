/*
 * Collects one speed test result into a parameter map and sends it to SlsLogReporter as a
 * "client_speed_test" event. getInstance creates a single shared reporter with double-checked
 * locking. reset clears the map and marks the start time, so it must come before report. report
 * adds to the map without clearing it, so keys from an earlier report stay until the next reset. A
 * null result records only the error text.
 */
package com.brivotra.shadowsocks.report;

import com.tordevio.core.util.NumberUtils;
import com.brivotra.shadowsocks.entity.RspMisInfo;

import export.TcpResult;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class SpeedTestReporter {
    private static volatile SpeedTestReporter instance;

    private long startTime;
    private Map<String, String> params = new HashMap<>();

    private SpeedTestReporter() {
    }

    public static SpeedTestReporter getInstance() {
        if (instance == null) {
            synchronized (SpeedTestReporter.class) {
                if (instance == null) {
                    instance = new SpeedTestReporter();
                }
            }
        }
        return instance;
    }

    public void reset() {
        params.clear();
        startTime = System.currentTimeMillis();
    }

    public void report(String server_ip, TcpResult result, String error) {
        params.putAll(SlsLogReporter.getInstance().getCommonParams());

        params.put("server_ip", server_ip);
        // The elapsed milliseconds are cast to int before the division, so 2500 ms gives a
        // costTime of 2.
        int costTime = (int) (System.currentTimeMillis() - startTime) / 1000;
        params.put("costTime", String.valueOf(costTime));
        if (result != null) {
            params.put("duration", String.valueOf(result.duration()));
            params.put("rtt", String.valueOf(result.rtt()));
            params.put("recv", String.valueOf(result.recvTotalBit()));
            params.put("send", String.valueOf(result.sendTotalBit()));
            params.put("bandwidth", String.valueOf(result.recvTotalBit() / result.duration()));
            BigDecimal retransPercents = BigDecimal.valueOf(result.retransPercents());

            // Rounds half-up to four places first, so 0.012345 becomes 0.0123 before
            // NumberUtils.multiply scales it by 100.
            params.put("retransPercents", NumberUtils.multiply(String.valueOf(retransPercents.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue()), String.valueOf(100)));
        } else {
            params.put("error", error);
        }

        params.put("nickName", RspMisInfo.getNickName());
        SlsLogReporter.getInstance().report(params, "client_speed_test");
    }
}
