/*
 * Pings a list of lines through the pinger in the utils package and turns the finished list into a
 * cached line response. A static flag blocks a second run until that pinger reports onAllReady or
 * onEmpty, so calls made in between are dropped with no callback. On a non-empty result the lines
 * go to the line reporter. They are then wrapped in an RspLine stamped with the current time,
 * saved under the "ping_lines" preference and handed to the optional callback; onEmpty hands the
 * callback an error instead.
 */
package com.brivotra.shadowsocks.ping;

import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.report.LineReporter;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.brivotra.shadowsocks.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * ping结果更新工具类
 */
public class LinePinger {
    private static boolean running = false;

    public static void pingLines(List<LineInfo> lines) {
        pingLines(lines, null);
    }


    public static void pingLines(List<LineInfo> lines, final ApiCallbacks.ApiCallback<RspLine> callback) {
        if (running) return;
        if (CollectionUtils.isEmpty(lines)) return;

        // The pinger works on a copy, so later changes to the caller's list do not reach the
        // running ping.
        List<LineInfo> lineInfos = new ArrayList<>(lines);

        com.brivotra.shadowsocks.utils.LinePinger.PingCallback cb = new com.brivotra.shadowsocks.utils.LinePinger.PingCallback() {
            @Override
            public void onStart() {
                LogUtils.i("onStart");
            }

            @Override
            public void onTailReady(List<LineInfo> lineInfos) {
                LogUtils.i("onFinishOther " + lineInfos.size());
            }

            @Override
            public void onHeadReady(List<LineInfo> topLines) {
                LogUtils.i("onFinishRecommend " + topLines.size());
            }

            @Override
            public void onAllReady(List<LineInfo> lineInfos) {
                LogUtils.i("onFinish");
                running = false;
                // An empty final list clears the flag but reports, stores and calls back nothing,
                // so the callback gets neither success nor error.
                if (CollectionUtils.isEmpty(lineInfos)) return;

                LineReporter.getInstance().reportLines(lineInfos);

                RspLine rspLine = new RspLine();
                rspLine.status = "ok";
                rspLine.code = 0;
                rspLine.lines = new ArrayList<>();
                rspLine.lines.clear();
                rspLine.lines.addAll(lineInfos);
                rspLine.setReflash_time(TimeUtils.getCurrentTime());
                rspLine.setCache();

                PrefsUtil.putObject(BaseApp.getAppContext(), "ping_lines", rspLine);

                if (null != callback)
                    callback.onSuccess(rspLine);
            }

            @Override
            public void onEmpty(int code) {
                running = false;
                LogUtils.i("onError " + code);
                if (null != callback)
                    callback.onError(new ApiError(Integer.MIN_VALUE, code, ""));
            }
        };

        com.brivotra.shadowsocks.utils.LinePinger pinger = new com.brivotra.shadowsocks.utils.LinePinger().setCallback(cb);
        // The start time is stored before the pinger starts, so it marks every attempt that got
        // past both guards.
        PrefsUtil.putValue(BaseApp.getAppContext(), "ping_time", TimeUtils.getCurrentTime());
        pinger.setLines(lineInfos).start();
        running = true;
    }
}
