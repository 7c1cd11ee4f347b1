/*
 * Samples proxy traffic counters on a background thread and saves a summary of peak, median and
 * total throughput for later upload. A caller feeds cumulative byte counts through updateTotals.
 * While recording is on, run wakes every 10 seconds, turns the growth since the last tick into a
 * per-second rate, and keeps the highest rates for each direction. Every 300 seconds, and again
 * when recording stops, persistStats writes a TrafficStatsInfo as JSON under BANDWIDTH_KEY.
 * Turning recording back on reports that saved record and clears the key.
 */
package com.brivotra.shadowsocks.traffic;

import android.text.TextUtils;

import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.api.ApiConfig;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspIp;
import com.brivotra.shadowsocks.entity.TrafficStatsInfo;
import com.brivotra.shadowsocks.report.TrafficReporter;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.brivotra.shadowsocks.utils.TimeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 流量监控
 */
public class TrafficMonitor extends Thread {
    private static final int MAX_SAMPLES = 10;

    /**
     * addSample keeps both lists sorted ascending and fills them in step, so index 0 is the
     * smallest kept rate and the last index is the peak.
     */
    private List<Long> uploadSamples = new ArrayList<>();
    private List<Long> downloadSamples = new ArrayList<>();

    private long uploadRate = 0; // most recent upload rate
    private long downloadRate = 0; // most recent download rate
    private long durationSeconds = 0; // total duration of sampling
    private volatile boolean running = true; // service is running
    private volatile boolean recording = false; // recording stats

    /**
     * uploadTotal is the latest cumulative count from updateTotals, and lastUploadTotal is its
     * value at the previous tick, so their difference is one 10-second window of traffic. The
     * download pair works the same way.
     */
    private long uploadTotal = 0;
    private long lastUploadTotal = 0;
    private long downloadTotal = 0;
    private long lastDownloadTotal = 0;

    private String serverIp;


    /**
     * Starts a fresh session by clearing kept rates, totals and elapsed time. Only persistStats
     * calls it, and only after a save with recording off.
     */
    private void resetSamples() {
        downloadSamples.clear();
        uploadSamples.clear();
        downloadTotal = 0;
        uploadTotal = 0;
        lastDownloadTotal = 0;
        lastUploadTotal = 0;
        durationSeconds = 0;
    }

    /**
     * Dividing by 10 matches the 10-second sleep in run and gives bytes per second. For example, a
     * total that grew by 5,242,880 bytes gives 524,288. Moving the last totals forward afterwards
     * makes the next tick measure only new traffic.
     */
    private synchronized void sampleRates() {
        long us = (uploadTotal - lastUploadTotal) / 10;
        long ds = (downloadTotal - lastDownloadTotal) / 10;
        uploadRate = us;
        downloadRate = ds;
        addSample(ds, us);
        lastUploadTotal = uploadTotal;
        lastDownloadTotal = downloadTotal;
    }

    public void setRunning(boolean value) {
        running = value;
    }

    public void setServerIp(String ip) {
        this.serverIp = ip;
    }

    /**
     * The sleep comes before sampling, so the first rate covers the first 10 seconds of recording.
     * An interrupt only cuts the wait short, and that tick still counts as 10 seconds.
     */
    public void run() {
        while (running) {
            if (recording) {
                try {
                    sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sampleRates();
                durationSeconds += 10;
                // This is true at 300, 600, 900 seconds and so on, which is every 30 ticks. The
                // recording check skips the save when recording was turned off during the sleep,
                // because setRecording(false) has already saved.
                if (((durationSeconds % 300) == 0) && recording && durationSeconds >= 300) {
                    // 每五分钟保存一次
                    persistStats();
                }
            }
        }
    }

    /**
     * Totals only move upward, so a smaller value, such as a counter that restarted, is ignored
     * and never makes a window's delta negative.
     */
    public void updateTotals(long upload, long download) {
        if (uploadTotal != upload && upload > uploadTotal)
            uploadTotal = upload;
        if (downloadTotal != download && download > downloadTotal)
            downloadTotal = download;
    }

    /**
     * Keeps the ten largest rates per direction. While a list has room, every sample is added and
     * the list is re-sorted. Once full, a new value replaces index 0 only if it is larger. For
     * example, with 100 as the smallest entry, a 50 is dropped, and a 200 replaces the 100 before
     * the re-sort.
     */
    private void addSample(Long download, Long upload) {
        if (downloadSamples.size() < MAX_SAMPLES) {
            downloadSamples.add(download);
            uploadSamples.add(upload);
            if (downloadSamples.size() > 1) {
                Collections.sort(downloadSamples);
                Collections.sort(uploadSamples);
            }
        } else {
            if (downloadSamples.get(0) < download) {
                downloadSamples.remove(0);
                downloadSamples.add(download);
                Collections.sort(downloadSamples);
            }
            if (uploadSamples.get(0) < upload) {
                uploadSamples.remove(0);
                uploadSamples.add(upload);
                Collections.sort(uploadSamples);
            }

        }
    }

    /**
     * Bytes are converted to megabytes rounded half up to two places, so 1,572,864 bytes gives
     * "1.5".
     */
    public String formatMegabytes(long bytes) {
        return String.valueOf(new BigDecimal((float) (bytes / (1024d * 1024d))).setScale(2,
                BigDecimal.ROUND_HALF_UP).doubleValue());
    }

    /**
     * Returns 0 for an empty list. An odd count takes the middle entry. An even count averages the
     * two middle entries with integer division, so [1, 3, 5, 9] gives (3 + 5) / 2 = 4.
     */
    private long median(List<Long> samples) {
        if (CollectionUtils.isEmpty(samples)) {
            return 0;
        } else {
            if (samples.size() < MAX_SAMPLES) {
                Collections.sort(samples);
            }
            int size = samples.size();
            boolean odd = ((size % 2) == 1);
            long midpoint = 0;
            if (odd) {
                midpoint = samples.get((size - 1) / 2);
            } else {
                int midpointUpper = size / 2;
                int midpointLower = midpointUpper - 1;
                midpoint = (samples.get(midpointLower) + samples.get(midpointUpper)) / 2;
            }
            return midpoint;
        }
    }

    /**
     * Truncates to whole kilobytes, then multiplies by 8, so 524,288 bytes per second gives
     * "4096".
     */
    private String toKilobits(long bytes) {
        return String.valueOf((bytes / 1024) * 8);
    }

    public static final String BANDWIDTH_KEY = "bandwidth_key";

    /**
     * 保存本次的流量数据
     */
    public synchronized void persistStats() {
        // Nothing is saved before the first tick, or when traffic was counted but the largest kept
        // rate is 0. Otherwise the new record replaces any earlier one under the key. The client
        // IP comes from the cached RspIp, or is empty if there is none.
        if (downloadSamples.size() == 0 || uploadSamples.size() == 0) {
            return;
        }
        if (lastUploadTotal != 0 && uploadSamples.get(uploadSamples.size() - 1) == 0) {
            return;
        }
        if (lastDownloadTotal != 0 && downloadSamples.get(downloadSamples.size() - 1) == 0) {
            return;
        }

        TrafficStatsInfo statsInfo = new TrafficStatsInfo();
        RspIp rspIp = RspBase.getCache(RspIp.class);
        statsInfo.setClientIP(rspIp != null && !TextUtils.isEmpty(rspIp.getIp()) ? rspIp.getIp() : "");
        statsInfo.setServerIP(serverIp);
        statsInfo.setTopUpload(toKilobits(uploadSamples.get(uploadSamples.size() - 1)));
        statsInfo.setMedianUpload(toKilobits(median(uploadSamples)));
        statsInfo.setTopDownload(toKilobits(downloadSamples.get(downloadSamples.size() - 1)));
        statsInfo.setMedianDownload(toKilobits(median(downloadSamples)));
        statsInfo.setUploadTotal(formatMegabytes(lastUploadTotal));
        statsInfo.setDownloadTotal(formatMegabytes(lastDownloadTotal));
        statsInfo.setLogTime(String.valueOf(TimeUtils.getCurrentTime() / 1000));
        statsInfo.setDuration(String.valueOf(durationSeconds));

        PrefsUtil.putValue(BaseApp.getAppContext(), BANDWIDTH_KEY, ApiConfig.gson.toJson(statsInfo));

        // While recording continues, samples and totals carry on so each save covers the whole
        // session. Only a stop clears them.
        if (!recording) {
            resetSamples();
        }
    }

    /**
     * Turning recording off saves the current session. Turning it on first reports the record left
     * by the previous session, if any, then blanks the key so that record is sent only once.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
        if (!recording) {
            persistStats();
        } else {
            String info = (String) PrefsUtil.getValue(BaseApp.getAppContext(), BANDWIDTH_KEY, "");
            TrafficStatsInfo statsInfo = ApiConfig.gson.fromJson(info, TrafficStatsInfo.class);
            if (statsInfo != null) {
                LogUtils.e("上传的流量数据", ApiConfig.gson.toJson(statsInfo));
                TrafficReporter.getInstance().reportTraffic(statsInfo);
                PrefsUtil.putValue(BaseApp.getAppContext(), BANDWIDTH_KEY, "");
            }
        }
    }

    public boolean isRecording() {
        return recording;
    }
}
