/*
 * Reports per-line test results to the "client_log" store once per process. Lines passed in are
 * used, or else the cached RspLine list, and each line becomes one log entry with its address,
 * ping, packet loss and availability code.
 */
package com.brivotra.shadowsocks.report;

import android.text.TextUtils;

import com.tordevio.core.util.CollectionUtils;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.api.ApiConfig;
import com.brivotra.shadowsocks.available.AvailableManager;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineReporter {

    private static volatile LineReporter instance;

    /**
     * Set after the first reportLines call even when there was nothing to send, so every later
     * call does nothing.
     */
    boolean reported = false;

    private LineReporter() {
    }


    public static LineReporter getInstance() {
        if (instance == null) {
            synchronized (LineReporter.class) {
                if (instance == null) {
                    instance = new LineReporter();
                }
            }
        }
        return instance;
    }

     public void reportLines(List<LineInfo> lines) {
        if (reported) {
            return;
        }

        List<LineInfo> list = new ArrayList<>();
        if (CollectionUtils.isEmpty(lines)) {
            // An empty or null argument falls back to the cached line list; if that is missing
            // too, no entries are sent.
            RspLine rspLine = RspBase.getCache(RspLine.class);
            if (rspLine != null && !CollectionUtils.isEmpty(rspLine.lines)) {
                list.addAll(rspLine.lines);
            }
        } else {
            list.addAll(lines);
        }

        if (!CollectionUtils.isEmpty(list)) {
            for (LineInfo info : list) {
                Map<String, String> map = buildLineParams(info);
                SlsLogReporter.getInstance().report(map, "client_log");
            }
        }

        reported = true;
    }

    private Map<String, String> buildLineParams(LineInfo info) {
        // A null entry gives a null map, which SlsLogReporter.report ignores.
        if (info == null) return null;
        Map<String, String> map = new HashMap<>();
        map.put("device", ApiConfig.platform);
        map.put("version", BaseApp.appVersion);
        if (!TextUtils.isEmpty(info.ipaddr)) {
            map.put("server_ip", info.ipaddr);
        }
        map.put("ping", "" + info.avgRttMs);
        map.put("packetLoss", "" + info.lost);
        // The availability code is looked up by the same address, even when that address is empty
        // and server_ip is left out.
        map.put("available", String.valueOf(AvailableManager.getInstance().getResultCode(info.ipaddr)));

        return map;
    }
}
