/*
 * Pings hosts with the system ping command, at most five at a time, and reports one PingResult per
 * distinct host. start resets the bookkeeping and calls startNext, which takes untried hosts from
 * nextHost and runs each on AsyncTaskRunner; executePing parses the command output and posts the
 * result to the handler. The handler passes it to the callback, counts it finished, frees a slot
 * and either starts another host or, once every distinct host is done, calls onFinish and clears
 * running. Hosts and callback must be set before start, and the host setters do nothing while a
 * run is active.
 */
package com.brivotra.shadowsocks.ping;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.utils.thread.task.AsyncRunnable;
import com.tordevio.core.utils.thread.AsyncTaskRunner;
import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.report.ExceptionReporter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * ping工具类
 */
public class PingExecutor {
    /**
     * Cap on concurrent pings: with seven hosts, start launches five, and each finished result
     * frees a slot for one of the remaining two.
     */
    private static final int MAX_PARALLEL = 5;
    private static volatile PingExecutor instance;
    private List<String> hosts = new ArrayList<>();
    private int runningCount = 0;
    private boolean running = false;
    /**
     * Hosts already handed out this run; nextHost skips any host found here, which is why a
     * duplicate host is pinged once.
     */
    private List<String> triedHosts = new ArrayList<>();
    private List<String> finishedHosts = new ArrayList<>();
    private PingCallback callback;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the executor, so
     * results, callback calls and the follow-up startNext run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PingResult pingResult = (PingResult) msg.obj;
            if (callback != null) {
                callback.onResult(pingResult);
            }

            // Finish is reached when every host has its result.
            finishedHosts.add(pingResult.getHost());
            runningCount--;
            // A host listed twice is pinged once, so the distinct hosts are counted.
            if (new HashSet<>(hosts).size() == finishedHosts.size()) {
                if (callback != null) {
                    callback.onFinish();
                }
                running = false;
            } else {
                startNext();
            }
        }
    };

    class PingRunner extends AsyncRunnable {
        private String host;

        public void setHost(String host) {
            this.host = host;
        }

        @Override
        public void run() {
            executePing(host);
        }

        @NonNull
        @Override
        public String getName() {
            return "PingRunner";
        }
    }

    private void executePing(String host) {
        Message msg = new Message();
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        PingResult pingResult = new PingResult();
        pingResult.setHost(host);
        try {
            // Sends four echo requests 0.2 seconds apart with a 0.8 second deadline; waitFor
            // blocks this worker thread until the command exits.
            process = runtime.exec("ping -c 4 -i 0.2 -w 0.8 " + host);
            // Only a zero exit status leads to parsing; any other status records a failure with
            // delay 0 and loss 100.
            if (process.waitFor() == 0) {
                //ping通
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = null;
                StringBuffer sb = new StringBuffer();
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line + "\r\n");
                }

                float delay = parseRtt(sb.toString());
                float lost = parseLoss(sb.toString());

                // An average between 0 and 3 ms sends the full ping output to the exception
                // reporter, and the result is still recorded as a success.
                if (delay < 3.0F && delay > 0) {
                    ExceptionReporter.getInstance().reportException(sb.toString(), "ping");
                }

                //计算延时时间
                pingResult.setSuccess(true);
                // The float values are truncated, so an average of 12.7 ms is stored as 12.
                pingResult.setDelay((int) delay);
                pingResult.setLost((int) lost);
                // The what codes are 1 for parsed output, 0 for a non-zero exit and 2 for an
                // exception; the handler reads only obj.
                msg.what = 1;
            } else {
                pingResult.setSuccess(false);
                pingResult.setDelay(0);
                pingResult.setLost(100);
                msg.what = 0;
            }
        } catch (Exception e) {
            LogUtils.w("ping ex => " + e);
            pingResult.setSuccess(false);
            pingResult.setDelay(0);
            pingResult.setLost(100);
            msg.what = 2;
        } finally {
            if (process != null) {
                process.destroy();
            }
            runtime.gc();
        }

        msg.obj = pingResult;
        handler.sendMessage(msg);
    }

    /**
     * Returns the first host not yet in triedHosts and records it there. It returns an empty
     * string when the list is empty or every host has been tried, which startNext takes as nothing
     * left.
     */
    private String nextHost() {
        if (hosts.size() == 0) {
            return "";
        }
        if (triedHosts.size() == 0) {
            triedHosts.add(hosts.get(0));
            return hosts.get(0);
        }

        String nextHost = "";
        for (int i = 0; i < hosts.size(); i++) {
            boolean triedThis = false;
            for (int j = 0; j < triedHosts.size(); j++) {
                if (hosts.get(i).equals(triedHosts.get(j))) {
                    triedThis = true;
                }
            }

            if (!triedThis) {
                nextHost = hosts.get(i);
                triedHosts.add(hosts.get(i));
                break;
            }
        }
        return nextHost;
    }

    /**
     * Fills free slots recursively: each launch raises runningCount and calls startNext again,
     * stopping when five pings run or nextHost returns nothing.
     */
    private void startNext() {
        if (runningCount < MAX_PARALLEL) {
            String next = nextHost();
            if (!TextUtils.isEmpty(next)) {
                PingRunner runner = new PingRunner();
                runner.setHost(next);
                runningCount++;
                AsyncTaskRunner.execute(runner);
                startNext();
            }
        }
    }


    //解析延迟
    private float parseRtt(String pingStr) {
        float averageRtt = 0.00f;
        try {
            if (pingStr.contains("rtt")) {
                String rttPart = pingStr.substring(pingStr.indexOf("rtt"));

                // For a summary such as "rtt min/avg/max/mdev = 10.1/12.3/15.0/2.0 ms", the text
                // after "= " splits into four parts and index 1, the average 12.3, is taken; a
                // missing or malformed summary leaves 0.
                String[] averages = rttPart.substring(rttPart.indexOf("=") + 2).split("/");
                averageRtt = Float.parseFloat(averages[1]);
            }
        } catch (Exception e) {
            LogUtils.w("parseDelayFromPing = > " + e + " | pingStr = " + pingStr);
        }
        return averageRtt;
    }

    //解析丢包率
    private float parseLoss(String pingStr) {
        float loss = 0.00f;
        try {
            if (pingStr.contains("statistics")) {
                int statIndex = pingStr.indexOf("statistics");
                // Takes the line after the statistics header, e.g. "4 packets transmitted, 3
                // received, 25% packet loss, time 601ms"; the part holding packet loss is cut at
                // "%" to give 25.
                String statPart = pingStr.substring(pingStr.indexOf("\n", statIndex) + 1);
                statPart = statPart.substring(0, statPart.indexOf("\n"));

                String[] summary = statPart.split(", ");
                for (String s : summary) {
                    if (s.contains(" packet loss")) {
                        int index = s.indexOf("%");
                        s = s.substring(0, index);
                        loss = Float.parseFloat(s);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.w("parseLossFromPing = > " + e + " | pingStr = " + pingStr);
        }
        return loss;
    }

    private float parsePacketLoss(String result) {
        String[] lines = result.split("\n");

        for (String line : lines) {
            if (line.contains("packet loss")) {
                // Skips the ten characters of "received, " and reads up to "%", so "3 received,
                // 25% packet loss" yields 25; unlike parseLoss, malformed text throws here.
                Float lossRate = Float.valueOf(line.substring(line.indexOf("received") + 10, line.indexOf("%") + 1).trim().replace("%", "").trim());
                return lossRate;
            }
        }
        return 0f;
    }

    private float parseAverageTime(String result) {
        String[] lines = result.split("\n");
        float averageTime = 0f;
        for (String line : lines) {
            if (line.contains("time=")) {
                int timeIndex = line.indexOf("time=") + 5;
                String timeString = line.substring(timeIndex).replace("ms", "").trim();
                averageTime += Float.valueOf(timeString);

            }
        }

        // Sums every "time=" value and divides by four whatever the number of replies, so three
        // replies of 12 ms give 9.
        averageTime = averageTime / 4;
        return averageTime;
    }

    public PingExecutor setHost(String host) {
        if (running) return this;
        if (!TextUtils.isEmpty(host)) {
            hosts.clear();
            hosts.add(host);
        }
        return this;
    }

    public PingExecutor setHosts(String[] hosts) {
        if (running) return this;
        if (null != hosts && hosts.length > 0) {
            this.hosts.clear();
            for (String s : hosts) {
                this.hosts.add(s);
            }
        }
        return this;
    }

    public PingExecutor setHosts(List<String> hosts) {
        if (running) return this;
        // Unlike the array overload, this one replaces the list even when the given list is empty.
        this.hosts.clear();
        this.hosts.addAll(hosts);
        return this;
    }

    public PingExecutor setCallback(PingCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * With an empty host list nothing starts, only onStart is called, and the executor stays
     * ready for the next list.
     */
    public void start() {
        if (running) return;
        triedHosts.clear();
        finishedHosts.clear();
        runningCount = 0;
        if (callback != null) {
            callback.onStart();
        }
        running = !hosts.isEmpty();
        startNext();
    }
}
