/*
 * Holds a region's line list, which is null when none was parsed.
 */
package com.brivotra.shadowsocks.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A region and its lines.
 */
public class RegionInfo implements Serializable {
    public ArrayList<LineInfo> lines;
}
