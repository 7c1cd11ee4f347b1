/*
 * Pings the addresses of a list of lines and writes each result's delay and loss back into the
 * matching LineInfo. startPing copies the lines into the singleton's lineList, builds the host
 * list from their ipaddr fields and starts a new PingExecutor whose callbacks update those
 * entries. On finish, the lines are stored in preferences under "ping_lines" inside an RspLine
 * with status "ok" and code 0, and the optional callback receives the updated list and then the
 * finished notice.
 */
package com.belmemex.mobile.util;

import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.line.CacheManager;
import com.brivotra.shadowsocks.ping.PingExecutor;
import com.brivotra.shadowsocks.ping.PingResult;
import com.brivotra.shadowsocks.utils.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class LinePinger {

    private static volatile LinePinger instance = null;

    public static LinePinger getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new LinePinger();
                }
            }
        }

        return instance;
    }

    List<LineInfo> lineList = new ArrayList<>();


    PingExecutor pingTask;

    public void startPing(List<LineInfo> lines) {
        startPing(lines, null);
    }

    public void startPing(List<LineInfo> lines, PingCallback callback) {

        if (CollectionUtils.isEmpty(lines)) {
            return;
        }

        // An empty or missing list returns before this, leaving the previous lines in place;
        // otherwise lineList holds only this call's lines.
        lineList.clear();
        lineList.addAll(lines);

        pingTask = new PingExecutor().setCallback(new com.brivotra.shadowsocks.ping.PingCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {

                RspLine rspLine = new RspLine();
                rspLine.status = "ok";
                rspLine.code = 0;

                rspLine.lines = new ArrayList<>();
                // These are the same LineInfo objects held in lineList, so the saved copy carries
                // the delay and loss set in onResult.
                rspLine.lines.addAll(lines);

                PrefsUtil.putObject(BaseApp.getAppContext(), "ping_lines", rspLine);

                if (callback != null) {
                    callback.onLinesReady(lineList);
                    callback.onFinished();
                }


            }

            @Override
            public void onResult(PingResult result) {
                LogUtils.e("robin PingResult " + result.toString());

                // Matched by ipaddr; every line sharing the result's host gets its values, and an
                // unknown host changes nothing.
                for (LineInfo l : lineList) {
                    if (l.ipaddr.equals(result.getHost())) {
                        l.setAvgRttMs(result.getDelay());
                        l.setLost(result.getLost());
                    }
                }

                if (callback != null) {
                    callback.onPingResult(result);
                }

            }
        });

        List<String> hosts = new ArrayList<>();

        for (LineInfo l : lineList) {
            hosts.add(l.ipaddr);
        }

        pingTask.setHosts(hosts);

        pingTask.start();
    }


    public interface PingCallback {

        void onFinished();

        void onPingResult(PingResult result);

        void onLinesReady(List<LineInfo> lines);

    }

}
