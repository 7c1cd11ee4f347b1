/*
 * Route rules reply: the domains that go direct, and per-app proxy and direct lists, tagged with a
 * version.
 */
package com.brivotra.shadowsocks.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A route list of the given version: the domains that go direct, and the apps to proxy or not.
 */
public class RspRouteInfo extends RspBase {
    public String version;
    public Domains domains;
    public Apps apps;

    /**
     * Marked Serializable so these lists can be serialized along with the reply.
     */
    public static class Domains implements Serializable {
        public List<String> directList;
    }

    public static class Apps implements Serializable {
        public List<String> proxyList;
        public List<String> directList;
    }
}
