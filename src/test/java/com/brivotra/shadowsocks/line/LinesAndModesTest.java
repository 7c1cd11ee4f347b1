/*
 * Checks line fetching, pinging, the TCP check, line selection, mode routing and line ordering.
 * logInAndFetchLines creates an account, logs in and fetches lines, so the tests that call it work
 * on the server's line list. The other tests build LineInfo objects with line() and pass them to
 * LocalStore, PingTester or a PingExecutor directly. LinePinger, AvailableManager and CacheManager
 * keep state across tests, so tests clear what an earlier test could leave before they use them.
 */
package com.brivotra.shadowsocks.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivotra.shadowsocks.ServerTest;
import com.brivotra.shadowsocks.available.AvailableManager;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.entity.LineMode;
import com.brivotra.shadowsocks.entity.RegionInfo;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspRegion;
import com.brivotra.shadowsocks.ping.LinePinger;
import com.brivotra.shadowsocks.ping.PingCallback;
import com.brivotra.shadowsocks.ping.PingExecutor;
import com.brivotra.shadowsocks.ping.PingResult;
import com.brivotra.shadowsocks.ping.PingTester;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.dralarex.shadowsocks.Constants;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The line and mode rules that the line picker and the connect job rest on.
 */
public class LinesAndModesTest extends ServerTest {

    /**
     * Logs in first so that the line fetch runs as this account.
     */
    private RspLine logInAndFetchLines() throws Exception {
        server.createAccount("lines2@mail.invalid", "86", "13311112222", "secret6");
        ServerTest.<RspMisInfo>call(cb -> ApiRequests.accountLoginAndRefreshMisInfo("lines2@mail.invalid", "secret6", cb));
        // Only the value is returned; an error would leave it null and make the caller fail on
        // first use.
        return ServerTest.<RspLine>call(ApiRequests::fetchLines).value;
    }

    @Test
    public void theServersLinesArePingedAndSortedByLossThenDelay() throws Exception {
        RspLine lines = logInAndFetchLines();
        // a run that an earlier test's main screen started and never saw end would block this one
        java.lang.reflect.Field running = LinePinger.class.getDeclaredField("running");
        running.setAccessible(true);
        // The field is static, hence the null target; clearing it lets pingLines begin a new run.
        running.setBoolean(null, false);
        Outcome<RspLine> pinged = call(cb -> LinePinger.pingLines(lines.lines, cb));
        assertNull(pinged.error);
        // the lines are on this machine and answer (a failed ping gives 100); loopback delays
        // truncate to whole milliseconds
        assertEquals(0, pinged.value.lines.get(0).lost);
        LineInfo previous = null;
        // Each adjacent pair must be ordered by lost first and then by average delay, with equal
        // delays allowed: (0, 5 ms) before (0, 7 ms), and (0, 90 ms) before (100, 1 ms).
        for (LineInfo line : pinged.value.lines) {
            if (previous != null) {
                assertTrue(previous.lost < line.lost
                        || previous.lost == line.lost && previous.getAvgRttMs() <= line.getAvgRttMs());
            }
            previous = line;
        }
    }

    @Test
    public void theTcpCheckFindsTheLinesThatAnswerOnTheirDetectPort() throws Exception {
        RspLine lines = logInAndFetchLines();
        AvailableManager manager = AvailableManager.getInstance();
        // stopAll drops checks an earlier test started, so the result codes come from this run.
        manager.stopAll();
        manager.startAll(lines.lines);
        // Frankfurt 1 (id 14) is down on the server: nothing listens on its detect port
        idleUntil(() -> manager.getResultCode("127.0.0.5") == 0 && manager.getResultCode("127.0.0.2") == 1);
        assertFalse(manager.getAvailableIds().contains(14));
    }

    @Test
    public void pickingALineKeepsItAndAnUnknownOneFallsBackToAuto() throws Exception {
        logInAndFetchLines();
        CacheManager cache = CacheManager.getInstance();
        // 13 is one of the server's lines; picking it leaves auto mode.
        cache.selectLine(13);
        assertFalse(cache.isAuto());
        assertEquals("Los Angeles 1", cache.getSelectedLine().name);
        // 999 matches no line, so the selection falls back to the auto line instead of keeping 13.
        cache.selectLine(999);
        assertTrue(cache.isAuto());
        assertEquals(CacheManager.AUTO_LINE_ID, cache.getSelectedLine().id);
    }

    @Test
    public void eachModeSetsItsRouteAndAppProxying() {
        CacheManager cache = CacheManager.getInstance();
        // APP mode turns on per-app proxying with the AI_PROXY route; BYPASS_CHN turns it off and
        // bypasses.
        cache.setLineMode(LineMode.APP);
        assertTrue(cache.getProxyAppInfo().isProxyApp);
        assertEquals(Constants.Route.AI_PROXY, cache.getRoute());
        cache.setLineMode(LineMode.BYPASS_CHN);
        assertFalse(cache.getProxyAppInfo().isProxyApp);
        assertEquals(Constants.Route.BYPASS_CHN, cache.getRoute());
        // A picked line gives way to auto once MEDIA mode is set, and MEDIA routes everything.
        cache.selectLine(12);
        cache.setLineMode(LineMode.MEDIA);
        assertTrue(cache.isAuto());
        assertEquals(Constants.Route.ALL, cache.getRoute());
        // GLOBAL is kept as the mode and routes everything too, the same route as MEDIA.
        cache.setLineMode(LineMode.GLOBAL);
        assertEquals(LineMode.GLOBAL, cache.getMode());
        assertEquals(Constants.Route.ALL, cache.getRoute());
    }

    /**
     * Fills id, the name line<id>, the address, the average delay and deadTimes, leaving every
     * other field at its default.
     */
    private static LineInfo line(int id, String ipaddr, int avgRttMs, int deadTimes) {
        LineInfo line = new LineInfo(id, "line" + id);
        line.ipaddr = ipaddr;
        line.avgRttMs = avgRttMs;
        line.deadTimes = deadTimes;
        return line;
    }

    @Test
    public void aLineThatFailedRanksBehindAHealthyOneWhateverItsDelay() {
        RegionInfo region = new RegionInfo();
        region.lines = new ArrayList<>(Arrays.asList(line(1, "10.0.0.1", 100, 0), line(2, "10.0.0.2", 50, 1),
                line(3, "10.0.0.3", 200, 0)));
        RspRegion regions = new RspRegion();
        regions.regions = Collections.singletonList(region);
        // setCache makes this single region the one whose lines LocalStore reads.
        regions.setCache();
        // An empty result list changes no delays, so the ordering checked below comes only from
        // avgRttMs and deadTimes.
        LocalStore.getInstance().applyPingResults(new ArrayList<>());
        // the region's lines and all regions' lines alike
        for (List<LineInfo> sorted : Arrays.asList(region.lines, LocalStore.getInstance().getAllRegionLines())) {
            assertEquals(Arrays.asList(1, 3, 2), Arrays.asList(sorted.get(0).id, sorted.get(1).id, sorted.get(2).id));
        }
    }

    @Test
    public void thePingExecutorFinishesAHostListedTwiceAndAnEmptyStartLeavesItReady() throws Exception {
        boolean[] finished = {false};
        PingExecutor executor = new PingExecutor().setCallback(new PingCallback() {
            public void onStart() {
            }

            public void onResult(PingResult result) {
            }

            public void onFinish() {
                finished[0] = true;
            }
        });
        // A start with no hosts must not leave the executor busy, or the second start would never
        // run.
        executor.start();
        // The same host listed twice must still lead to onFinish, which the wait below requires.
        executor.setHosts(Arrays.asList("127.0.0.1", "127.0.0.1")).start();
        idleUntil(() -> finished[0]);
    }

    @Test
    public void theTcpPingerGetsPastAnUnknownHostAndGivesEachHostOnlyItsOwnResults() throws Exception {
        try (ServerSocket open = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // 127.0.0.11, whose address begins with 127.0.0.1's, refuses
            List<LineInfo> lines = Arrays.asList(line(1, "127.0.0.1", 0, 0), line(2, "127.0.0.11", 0, 0),
                    line(3, "nosuch.invalid", 0, 0));
            // Every line is probed on the listening socket's port.
            PingTester tester = new PingTester(open.getLocalPort(), lines);
            boolean[] finished = {false};
            tester.setListener(new PingTester.PingListener() {
                public void onStart() {
                }

                public void onFinish(List<LineInfo> list) {
                    finished[0] = true;
                }
            });
            tester.start();
            idleUntil(() -> finished[0]);
            assertEquals(0, lines.get(0).lost);
            assertEquals(100, lines.get(1).lost);
            assertEquals(100, lines.get(2).lost);
        }
    }
}
