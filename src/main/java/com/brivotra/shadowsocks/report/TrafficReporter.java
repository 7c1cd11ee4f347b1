/*
 * Sends one bandwidth record per TrafficStatsInfo to SlsLogReporter under "client_bandwidth". Each
 * record merges SlsLogReporter's common params with the sample's client and server IPs, upload and
 * download peaks, medians and totals, log time and duration. A null sample sends nothing.
 */
package com.brivotra.shadowsocks.report;

import com.brivotra.shadowsocks.entity.TrafficStatsInfo;

import java.util.HashMap;
import java.util.Map;

public class TrafficReporter {

    private static volatile TrafficReporter instance;
    /**
     * Reused across calls and never cleared. Each report overwrites the same traffic keys, but any
     * common key missing from a later call keeps its earlier value.
     */
    private Map<String, String> params;

    /**
     * The constructor is public, so instances besides the singleton can exist, each with its own
     * map.
     */
    public TrafficReporter() {
        params = new HashMap<>();
    }

    public static TrafficReporter getInstance() {
        if (instance == null) {
            synchronized (TrafficReporter.class) {
                if (instance == null) {
                    instance = new TrafficReporter();
                }
            }
        }
        return instance;
    }


    public void reportTraffic(TrafficStatsInfo trafficInfo) {
        if (trafficInfo == null) {
            return;
        }

        // Common params go in first, so a common key with the same name as a traffic field is
        // overwritten by the sample's value.
        params.putAll(SlsLogReporter.getInstance().getCommonParams());
        params.put("clientIP", trafficInfo.getClientIP());
        params.put("serverIP", trafficInfo.getServerIP());
        params.put("topUpload", trafficInfo.getTopUpload());
        params.put("medianUpload", trafficInfo.getMedianUpload());
        params.put("topDownload", trafficInfo.getTopDownload());
        params.put("medianDownload", trafficInfo.getMedianDownload());
        params.put("uploadTotal", trafficInfo.getUploadTotal());
        params.put("downloadTotal", trafficInfo.getDownloadTotal());
        params.put("logTime", trafficInfo.getLogTime());
        params.put("duration", trafficInfo.getDuration());

        SlsLogReporter.getInstance().report(params, "client_bandwidth");
    }
}
