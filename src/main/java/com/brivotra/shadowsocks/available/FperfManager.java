/*
 * Runs a sequence of speed tests on lines supplied by the server. fetchFperf loads the list and
 * keeps a copy for later retries. Each runNext call picks the next line. startFperf asks the
 * server to prepare a test for that line. runTcpTest then runs a local TCP client against the port
 * the server returned, reports the result, and calls runNext again. When no lines remain, runNext
 * either posts a "success" plan or posts a failed ToggleState.
 */
package com.brivotra.shadowsocks.available;

import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.utils.thread.AsyncTaskRunner;
import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.entity.RspExpPlan;
import com.brivotra.shadowsocks.entity.RspFperf;
import com.brivotra.shadowsocks.entity.RspLineFperf;
import com.brivotra.shadowsocks.expplan.ExpPlanManager;
import com.brivotra.shadowsocks.model.ToggleState;
import com.brivotra.shadowsocks.report.SpeedTestReporter;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;

import export.Export;
import export.TcpResult;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tests lines one at a time: first everything in pendingLines, then a second attempt for each line
 * in failedLines. fperfSucceeded becomes true once any TCP test returns a result, and false again
 * when the pass's plan post answers.
 */
public class FperfManager {

    /**
     * The sum from getAllDuration plus 5 for each line, set by fetchFperf.
     */
    private int totalDuration;

    /**
     * Lines still waiting for their first attempt. It is assigned the response's own list, so
     * removals also change rspLineFperf.testLines.
     */
    private List<RspLineFperf.TestLine> pendingLines;
    private List<RspLineFperf.TestLine> failedLines = new ArrayList<>();
    /**
     * Copy of the full line list from the last fetch; the runs never change it, and retryFailed
     * and prepareRetry refill pendingLines from it.
     */
    private List<RspLineFperf.TestLine> retryLines;

    /**
     * Written by runTcpTest on a background thread and read by runNext, hence volatile.
     */
    private volatile boolean fperfSucceeded;

    private static volatile FperfManager instance;

    public static FperfManager getInstance() {
        if (instance == null) {
            synchronized (FperfManager.class) {
                if (instance == null) {
                    instance = new FperfManager();
                }
            }
        }
        return instance;
    }

    private FperfManager() {
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    /**
     * retryLines is only ever replaced, never emptied, so after one successful fetch this stays
     * true even when a pass has finished.
     */
    public boolean hasPending() {
        return CollectionUtils.isNotEmpty(pendingLines) || CollectionUtils.isNotEmpty(retryLines);
    }

    /**
     * Queues every line of the last fetch again, not only the failed ones, and drops any second
     * attempts still waiting.
     */
    public void retryFailed() {
        LogUtils.i("retryFperf = " + retryLines);
        if (CollectionUtils.isNotEmpty(retryLines)) {
            pendingLines = new ArrayList<>(retryLines);
            failedLines.clear();
        }
    }

    /**
     * Refills only when nothing is pending; failedLines is left as it is.
     */
    public void prepareRetry() {
        if (CollectionUtils.isEmpty(pendingLines) && CollectionUtils.isNotEmpty(retryLines)) {
            pendingLines = new ArrayList<>(retryLines);
        }
    }


    /**
     * The caller's onSuccess runs before pendingLines, totalDuration and retryLines are updated.
     */
    public void fetchFperf(final ApiCallbacks.ApiCallback<RspLineFperf> callback) {
        ApiCallbacks.ApiCallback<RspLineFperf> fperfCallback = new ApiCallbacks.ApiCallback<RspLineFperf>() {
            @Override
            public void onError(ApiError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(RspLineFperf rspLineFperf) {
                // A null response or an empty line list is reported as onError(null); with a null
                // callback it is silently ignored.
                if (rspLineFperf != null && CollectionUtils.isNotEmpty(rspLineFperf.testLines)) {
                    if (callback != null) {
                        callback.onSuccess(rspLineFperf);
                    }
                    pendingLines = rspLineFperf.testLines;
                    // Allow 5 extra seconds per line on top of the configured durations
                    totalDuration = rspLineFperf.getAllDuration() + pendingLines.size() * 5;
                    retryLines = new ArrayList<>(pendingLines);
                    // Posted only after the new lines are in place.
                    EventBus.getDefault().post(new ToggleState.ToggleOption());
                } else {
                    if (callback != null) {
                        LogUtils.w("RspLineFperf is Null");
                        callback.onError(null);
                    }
                }
            }
        };

        ApiRequests.fetchFperfLines(fperfCallback);
    }

    /**
     * Moves the pass forward by one line: first attempts come before retries. Once both lists are
     * empty it reports how the pass ended.
     */
    public void runNext() {
        LogUtils.i("mTestLines = " + (CollectionUtils.isNotEmpty(pendingLines) ? pendingLines.size() :
                0));
        LogUtils.i("mFailTestLine = " + (CollectionUtils.isNotEmpty(failedLines) ? failedLines.size()
                : 0));
        if (CollectionUtils.isEmpty(pendingLines) && CollectionUtils.isEmpty(failedLines)) {
            if (fperfSucceeded) {
                // The ToggleState posted depends on the plan response; on error it carries the
                // error's code, or 0 when no error object came.
                ExpPlanManager.getInstance().postExpPlan("success", new ApiCallbacks.ApiCallback<RspExpPlan>() {
                    @Override
                    public void onError(ApiError error) {
                        if (error != null) {
                            ToastUtils.show(error.getMessage());
                        }
                        EventBus.getDefault().post(new ToggleState(false, error != null ? error.getCode() : 0));
                        fperfSucceeded = false;
                    }

                    @Override
                    public void onSuccess(RspExpPlan rsp) {
                        ExpPlanManager.getInstance().setExpPlanEnabled(false);
                        EventBus.getDefault().post(new ToggleState(true));
                        // The pass is over: a later pass reports its own success.
                        fperfSucceeded = false;
                    }
                });
            } else {
                // fperfSucceeded is false here, so this always posts a failed state.
                EventBus.getDefault().post(new ToggleState(fperfSucceeded));
            }
            return;
        }

        if (CollectionUtils.isNotEmpty(pendingLines)) {
            // Always takes the head element; the callbacks remove it from its list before the next
            // runNext, so the pass advances.
            startFperf(pendingLines.get(0), true);
        } else if (CollectionUtils.isNotEmpty(failedLines)) {
            startFperf(failedLines.get(0), false);
        }
    }

    /**
     * firstTry true: the line came from pendingLines and moves to failedLines on error. false: it
     * came from failedLines and is dropped on error, so each line is tried at most twice per pass.
     */
    public void startFperf(final RspLineFperf.TestLine line, final boolean firstTry) {
        LogUtils.i("startFperfApi = " + line + " | firstTry = " + firstTry);
        // Locale.US keeps the port digits ASCII in the "host:port" string.
        String url = String.format(Locale.US, "%s:%d", line.host, line.port);
        ApiCallbacks.ApiCallback<RspFperf> callback = new ApiCallbacks.ApiCallback<RspFperf>() {
            @Override
            public void onError(ApiError error) {
                LogUtils.w("startFperfApi error = > " + error);
                // A first failure moves the line to failedLines for one retry; a second failure
                // drops it.
                if (firstTry) {
                    failedLines.add(line);
                    pendingLines.remove(line);
                } else {
                    failedLines.remove(line);
                }
                runNext();
            }

            @Override
            public void onSuccess(RspFperf rspFperf) {
                LogUtils.i("startFperf firstTry " + firstTry);
                // The line leaves its list before the test starts: the test runs asynchronously
                // and calls runNext when done, which must not take this line again.
                if (firstTry) {
                    pendingLines.remove(line);
                } else {
                    failedLines.remove(line);
                }
                // The local TCP client targets the line's IP on the port from the server response,
                // running 5 longer than the requested duration: for duration 10 it runs 15.
                runTcpTest(line.ip, rspFperf.port, line.duration + 5);
            }
        };
        ApiRequests.fetchFperf(url, line.duration, callback);

    }
    
    /**
     * Runs on AsyncTaskRunner. Each run makes one report: the result, a null-result message, or
     * the exception text. It then calls runNext whatever happened, so one failing line does not
     * stall the chain.
     */
    private void runTcpTest(final String ip, final int port, final int duration) {
        AsyncTaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.i("startFperf ip =  " + ip + " | port = " + port + " | duration = + " + duration);
                    // Cleared before each test so one line's report holds only its own
                    // measurement.
                    SpeedTestReporter.getInstance().reset();
                    String address = String.format(Locale.US, "%s:%d", ip, port);
                    TcpResult result = Export.fperfTCPClient(address, duration);
                    if (result != null) {
                        LogUtils.i("TcpResult = duration = " + result.duration() + " | rtt = " + result.rtt() + " | recvTotalBit = " +
                                "" + result.recvTotalBit() + " | retransPercents = " + result.retransPercents() + " | sendTotalBit = " +
                                "" + result.sendTotalBit());
                        result.print();
                        SpeedTestReporter.getInstance().report(ip, result, "");
                        // One non-null result is enough to mark the whole pass successful.
                        fperfSucceeded = true;
                    } else {
                        SpeedTestReporter.getInstance().report(ip, null, "TcpResult is nulll");
                        LogUtils.w("get TcpResult but null");
                    }
                } catch (Exception io) {
                    SpeedTestReporter.getInstance().report(ip, null, io.toString());
                    LogUtils.w("TcpResult error = " + io);
                }
                runNext();
            }
        });
    }
}
