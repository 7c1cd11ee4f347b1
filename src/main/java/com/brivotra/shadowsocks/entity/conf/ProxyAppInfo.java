/*
 * Holds per-app proxy settings as comma-joined package names. It has two flags: isProxyApp, read
 * from the JSON key proxyApps, and bypass. The apps field holds the proxied packages and
 * mDirectApps the direct ones. getApps and setApps convert apps to and from a Set, and the list
 * constructor writes apps with no trailing comma.
 */
package com.brivotra.shadowsocks.entity.conf;

import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.log.LogUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProxyAppInfo {
    /**
     * 是否走代理应用的流量
     */
    @SerializedName("proxyApps")
    public boolean isProxyApp = false;

    public boolean bypass = false;

    /**
     * apps list
     */
    public String apps = "";

    public String mDirectApps;

    public ProxyAppInfo() {
    }

    /**
     * Splits on commas. String.split drops trailing empty strings, so the trailing comma that
     * setApps writes adds no entry. Duplicates collapse in the set. No apps give an empty set.
     */
    public Set<String> getApps() {
        if (apps.isEmpty()) {
            return new HashSet<>();
        }
        String[] appArrays = apps.split(",");
        return new HashSet<>(Arrays.asList(appArrays));
    }

    /**
     * Each entry is followed by a comma, so {"a","b"} gives "a,b," in the set's iteration order. A
     * null or empty set gives "".
     */
    public void setApps(Set<String> apps) {
        StringBuilder sb = new StringBuilder();
        if (apps != null) {
            for (String s : apps) {
                sb.append(s).append(",");
            }
        }
        this.apps = sb.toString();
    }

    /**
     * Uses the same comma join as setApps but keeps list order and stores the result in
     * mDirectApps. A null list gives "".
     */
    public void setDirectApps(List<String> directApps) {
        StringBuilder sb = new StringBuilder();
        if (directApps != null) {
            for (String s : directApps) {
                sb.append(s).append(",");
            }
        }
        this.mDirectApps = sb.toString();
    }

    @Override
    public String toString() {
        return "ProxyAppInfo{" +
                "proxyApps=" + isProxyApp +
                ", bypass=" + bypass +
                ", apps='" + apps + '\'' +
                '}';
    }

    /**
     * Builds ",a,b" and then drops the leading comma, so ["a","b"] gives apps "a,b" and sets
     * isProxyApp. When CollectionUtils.isEmpty reports the list empty, apps stays "" and
     * isProxyApp stays false.
     */
    public ProxyAppInfo(List<String> list) {
        if (!CollectionUtils.isEmpty(list)) {
            isProxyApp = true;
            for (String pkg : list) {
                apps += "," + pkg;
            }
            apps = apps.substring(1);
        }
        LogUtils.i("robin apps  " + apps);
    }
}
