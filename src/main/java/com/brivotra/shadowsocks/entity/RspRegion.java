/*
 * Region list reply; the cached copy decides which region counts as selected.
 */
package com.brivotra.shadowsocks.entity;

import java.util.List;

public class RspRegion extends RspBase {
    public List<RegionInfo> regions;

    /**
     * The region asked for last: the first region of the cached answer, or null.
     */
    public static RegionInfo getSelected() {
        RspRegion cache = getCache(RspRegion.class);
        // Returns null when nothing is cached, or when the cached list is missing or empty.
        if (cache == null || cache.regions == null || cache.regions.isEmpty()) {
            return null;
        }
        return cache.regions.get(0);
    }
}
