/*
 * Bean for one connection's bandwidth record. Each field has a matching getter and setter and no
 * logic, so values are stored exactly as given.
 */
package com.brivotra.shadowsocks.entity;

/**
 * One bandwidth record of a connection, kept as JSON until it is reported. All values are text
 * as they are sent.
 */
public class TrafficStatsInfo {
    /**
     * Addresses of both ends, kept as text.
     */
    private String clientIP;
    private String serverIP;
    /**
     * Peak and median rates for each direction; nothing here converts units, so they stay as the
     * caller wrote them.
     */
    private String topUpload;
    private String medianUpload;
    private String topDownload;
    private String medianDownload;
    /**
     * Totals for each direction, kept as given.
     */
    private String uploadTotal;
    private String downloadTotal;
    /**
     * When the record was logged and how long it covered, both as text whose format is never
     * checked here.
     */
    private String logTime;
    private String duration;

    /**
     * A getter returns null for any field that was never set.
     */
    public String getClientIP() {
        return clientIP;
    }

    /**
     * Setters accept null and overwrite the field without checks.
     */
    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getTopUpload() {
        return topUpload;
    }

    public void setTopUpload(String topUpload) {
        this.topUpload = topUpload;
    }

    public String getMedianUpload() {
        return medianUpload;
    }

    public void setMedianUpload(String medianUpload) {
        this.medianUpload = medianUpload;
    }

    public String getTopDownload() {
        return topDownload;
    }

    public void setTopDownload(String topDownload) {
        this.topDownload = topDownload;
    }

    public String getMedianDownload() {
        return medianDownload;
    }

    public void setMedianDownload(String medianDownload) {
        this.medianDownload = medianDownload;
    }

    public String getUploadTotal() {
        return uploadTotal;
    }

    public void setUploadTotal(String uploadTotal) {
        this.uploadTotal = uploadTotal;
    }

    public String getDownloadTotal() {
        return downloadTotal;
    }

    public void setDownloadTotal(String downloadTotal) {
        this.downloadTotal = downloadTotal;
    }

    public String getLogTime() {
        return logTime;
    }

    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * There is no validation anywhere, so an empty or malformed value is reported as it is.
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }
}
