/*
 * Plain holder of the user's connection choices, with no logic of its own.
 */
package com.brivotra.shadowsocks.entity;

import com.brivotra.shadowsocks.entity.conf.ProxyAppInfo;

/**
 * The user's choice of line, mode, route and proxied apps; saved as JSON by CacheManager.
 */
public class SelectedInfo {
    public LineInfo lineInfo;
    public boolean isAuto;
    public LineMode mode;
    public String route;
    public ProxyAppInfo proxyAppInfo;
}
