/*
 * Runs TCP reachability tests for groups of lines on a shared thread pool and keeps the latest
 * result for each line address. startGroup creates one LineTester per line. Each tester posts an
 * AvailableEvent over EventBus. onAvailableResult receives it on the main thread, stores the
 * result, counts the group down and forgets the tester. getResultCode and getAvailableIds read the
 * stored results. checkNetwork is a separate HTTP probe, sent through the local SOCKS proxy when
 * the app VPN is supported.
 */
package com.brivotra.shadowsocks.available;

import androidx.annotation.NonNull;

import com.tordevio.core.config.CoreConfig;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.DeviceUtils;
import com.tordevio.core.utils.thread.AsyncTaskRunner;
import com.tordevio.core.utils.thread.task.AsyncRunnable;
import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.Constants;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.expplan.ExpPlanManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AvailableManager {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile AvailableManager instance;
    final String TAG = AvailableManager.class.getSimpleName();

    private ExecutorService executor;
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();

    /**
     * With 4 processors the pool keeps 5 core threads and grows to at most 9.
     */
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;

    private static final int keepAliveSeconds = 10;

    /**
     * Holds each running TestGroup until its last result arrives and releaseGroup drops it.
     */
    private Map<String, TestGroup> groupMap;
    /**
     * Testers still running, kept so stopAll can close them; onAvailableResult removes each one
     * once it reports.
     */
    private List<LineTester> testers;
    /**
     * Latest result per line address; stopAll leaves it intact, so old results survive a stop.
     */
    private Map<String, AvailableResult> results;

    private AvailableManager() {
        // Registering here is what makes onAvailableResult receive the testers' events.
        EventBus.getDefault().register(this);
        BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(128);
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "AvailableTask #" + mCount.getAndIncrement());
            }
        };
        // Tasks run on core threads first, then wait in the 128-slot queue, then get extra threads
        // up to maxPoolSize; after that the oldest queued task is dropped to admit the new one.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds,
                TimeUnit.SECONDS, taskQueue, threadFactory,
                new ThreadPoolExecutor.DiscardOldestPolicy());


        groupMap = new HashMap<>();
        testers = new ArrayList<>();
        results = new HashMap<>();
    }

    public static AvailableManager getInstance() {
        if (instance == null) {
            synchronized (AvailableManager.class) {
                if (instance == null) {
                    instance = new AvailableManager();
                }
            }
        }
        return instance;
    }

    public void startAll(List<LineInfo> lines) {
        startGroup("allLines", lines);
    }

    /**
     * Only lines whose latest result is available are included, in the map's iteration order.
     */
    public List<Integer> getAvailableIds() {
        List<Integer> availableIds = new ArrayList<>();
        Iterator<AvailableResult> it = results.values().iterator();
        while (it.hasNext()) {
            AvailableResult ar = it.next();
            if (ar.available) {
                availableIds.add(ar.lineInfo.id);
            }
        }
        return availableIds;
    }


    /**
     * Delivered on the main thread, so the map and list updates below happen one event at a time
     * there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAvailableResult(AvailableEvent event) {
        AvailableResult result = event.result;
        LineInfo lineInfo = result.lineInfo;
        // Keyed by address, so a later test of the same address in any group replaces the earlier
        // result.
        results.put(lineInfo.ipaddr, result);

        releaseGroup(event);
        testers.remove(event.tester);
    }

    /**
     * Every line of the group is tested at once, and the group counts down from lines.size() as
     * results arrive.
     */
    public void startGroup(@NonNull String groupName, List<LineInfo> lines) {
        if (CollectionUtils.isEmpty(lines)) {
            LogUtils.w(TAG, "startTestGroup but Lines is empty groupName = " + groupName);
            return;
        }
        // A group name stays in groupMap until every tester has reported, so starting the same
        // name again before then does nothing; stopAll clears the map and allows a restart.
        if (groupMap.get(groupName) != null) {
            LogUtils.w(TAG, String.format("startTestGroup same groupName %s not finish ",
                    groupName));
            return;
        }
        LogUtils.i(TAG, String.format("startTestGroup groupName %s test size = %d ", groupName,
                lines.size()));
        TestGroup testGroup = new TestGroup(lines, lines.size());
        groupMap.put(groupName, testGroup);

        for (LineInfo line : lines) {
            LineTester tester = new LineTester(line, groupName, executor);
            tester.start();
            testers.add(tester);
        }
    }

    /**
     * For a group of 3 lines, remaining goes 3 → 2 → 1 → 0, and the name is removed on the third
     * event. Events for a group that stopAll already cleared find no entry.
     */
    private void releaseGroup(AvailableEvent event) {
        TestGroup testGroup = groupMap.get(event.groupName);
        if (testGroup != null) {
            --testGroup.remaining;
            if (testGroup.remaining == 0) {
                groupMap.remove(event.groupName);
            }
        } else {
            groupMap.remove(event.groupName);
        }
    }

    /**
     * Returns -1 when the address has no result yet, 1 when it is available and 0 when it is not.
     */
    public int getResultCode(String ipaddr) {
        AvailableResult ar = results.get(ipaddr);
        if (ar == null) {
            return -1;
        }
        return ar.available ? 1 : 0;
    }

    /**
     * Closes every running tester and forgets all groups; stored results are kept.
     */
    public void stopAll() {
        Iterator<LineTester> it = testers.iterator();
        while (it.hasNext()) {
            LineTester tester = it.next();
            tester.stop();
        }
        testers.clear();
        groupMap.clear();
    }

    
    /**
     * Waits 500 ms, then reports through the callback whether an HTTP GET gets any response. The
     * callback may be null.
     */
    public void checkNetwork(final NetCheckCallback callback) {
        AsyncTaskRunner.executeDelayed(new AsyncRunnable() {
            @Override
            public void run() {
                // On this one manufacturer, when CoreConfig.isRestricted() is true, the check
                // reports failure without sending a request.
                if ("Samsung".equalsIgnoreCase(DeviceUtils.getManufacturer()) && CoreConfig.isRestricted()) {
                    if (callback != null) {
                        callback.onResult(false, "samsung ignore");
                    }
                    return;
                }

                try {
                    // Each connect and read gives up after 5 seconds, which ends in the
                    // IOException branch.
                    OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder().connectTimeout(5,
                            TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS);
                    // Route the check through the local SOCKS proxy when the VPN supports it
                    if (ExpPlanManager.getInstance().isSupportAppVpn()) {
                        LogUtils.i("support vpn");
                        okHttpBuilder.proxy(new Proxy(Proxy.Type.SOCKS,
                                new InetSocketAddress("127.0.0.1", Constants.Default.LOCAL_PORT)));
                    } else {
                        LogUtils.i("not support vpn");
                    }
                    Request request = new Request.Builder().url("https://www.baidu.com").get().build();
                    // Any response counts as success, whatever its status code; it is closed only
                    // to release the connection.
                    Response response = okHttpBuilder.build().newCall(request).execute();
                    LogUtils.i("response = " + response);
                    response.close();
                    if (callback != null) {
                        callback.onResult(true, null);
                    }
                } catch (MalformedURLException mue) {
                    LogUtils.w("checkNet MalformedURLException error = > " + mue);
                    if (callback != null) {
                        callback.onResult(false, mue.getMessage());
                    }
                } catch (IOException io) {
                    LogUtils.w("checkNet IOException error = > " + io);
                    if (callback != null) {
                        callback.onResult(false, io.getMessage());
                    }
                } catch (Exception e) {
                    LogUtils.w("checkNet Exception error = > " + e);
                    if (callback != null) {
                        callback.onResult(false, e.getMessage());
                    }
                }
            }

            @Override
            @NonNull
            public String getName() {
                return "checkNetAfterConnect";
            }
        }, 500L);
    }

    /**
     * success is true only when a response arrived; msg is then null.
     */
    public interface NetCheckCallback {
        void onResult(boolean success, String msg);
    }

    /**
     * Tracks how many of a group's testers have not yet reported; only remaining is read.
     */
    private static class TestGroup {
        List<LineInfo> lines;
        int remaining;

        TestGroup(List<LineInfo> lines, int remaining) {
            this.lines = lines;
            this.remaining = remaining;
        }
    }
}
