/*
 * Triggers four of the client's reports and reads them back from the API stub server's log stores:
 * a refused connect, an uncaught exception, pinged lines and a traffic session. log() pumps the
 * main looper until some log group in the named store has a first log that matches the predicate.
 * It returns the match from the last such group. Before triggering a report, tests reset the
 * static state it depends on, such as LinePinger's running flag, LineReporter.reported and the
 * connection reporter's last connect time.
 */
package com.brivotra.shadowsocks.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmemex.mobile.R;
import com.belmemex.pro.AppTest;
import com.belmemex.pro.activity.ProMainActivity;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.available.AvailableManager;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.ping.LinePinger;
import com.brivotra.shadowsocks.traffic.TrafficMonitor;
import com.brivotra.shadowsocks.utils.CrashHandler;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.google.gson.JsonObject;
import com.tordevio.core.entity.MacInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import apistub.ApiStubServer;

/**
 * The reports the client builds, as the replacement server's log service (SLS) receives them.
 */
public class ReportsTest extends AppTest {

    /**
     * The newest log of the store that matches, waiting for it.
     */
    static JsonObject log(String store, Predicate<JsonObject> which) throws InterruptedException {
        // The one-element array lets the lambda keep a match; later groups overwrite earlier ones,
        // so the last matching group in the server's order is returned.
        JsonObject[] found = new JsonObject[1];
        idleUntil(() -> {
            for (JsonObject group : server.logGroups(store)) {
                // Only the first log of each group is examined.
                JsonObject log = group.getAsJsonArray("logs").get(0).getAsJsonObject();
                if (which.test(log)) {
                    found[0] = log;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String mac(JsonObject log) {
        return log.get("mac").getAsString();
    }

    @Test
    public void aConnectTheServerRefusesIsReportedAndCountsAgainstTheReviewPrompt() throws Exception {
        // No paid time is granted, so the server refuses the connect with the expired message
        // checked below.
        ApiStubServer.Account a = server.createAccount("refused@mail.invalid", "86", "13500001111", "secret8");
        logIn("refused@mail.invalid", "secret8");
        // the attempt before this one connected: its connect time is not this one's
        ConnectionReporter.getInstance().start();
        // The 5 ms gap gives that earlier attempt a nonzero connect time, so a duration of 0 shows
        // that the refused attempt did not reuse it.
        Thread.sleep(5);
        ConnectionReporter.getInstance().reportConnectOn();
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class).setup().get();
        main.findViewById(R.id.btn_connect).performClick();
        // Matching this device's mac picks its connect log out of any others in the store.
        JsonObject log = log("client_connect_log", l -> MacInfo.getInstance().mac.equals(mac(l)));
        assertEquals(String.valueOf(a.id), log.get("userId").getAsString());
        assertEquals("0", log.get("linkStatus").getAsString());
        assertEquals("0", log.get("duration").getAsString());
        // The path itself is the failure message; the pattern needs start, connect-start and
        // getMiscInfo in that order, ending in connect-error.
        assertTrue(log.get("actionPath").getAsString(), log.get("actionPath").getAsString().matches("start->connect-start->.*getMiscInfo->connect-error"));
        assertEquals(main.getString(R.string.expired), log.get("error").getAsString());
        assertEquals("0", log.get("isVIP").getAsString());
        assertEquals("refused@mail.invalid", log.get("contact").getAsString());
        assertEquals(MacInfo.getInstance().mac, mac(log));
        assertEquals("android", log.get("device").getAsString());
        // The refused connect must be recorded in GpReviewModel as an attempt with success false.
        assertTrue(((String) PrefsUtil.getValue(app, "GpReviewModel", "")).contains("\"success\":false"));
    }

    @Test
    public void anUncaughtExceptionIsReportedThenHandedToThePlatformsHandler() throws Exception {
        // nanoTime makes the message unique, so log() cannot pick up another test's crash report.
        String message = "crash " + System.nanoTime();
        // the platform's handler, which ends the app, as the client's start finds it
        Throwable[] handedOn = new Throwable[1];
        // Set before CrashHandler.init so that init finds this handler to pass exceptions on to;
        // it records the exception instead of ending the JVM.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        CrashHandler.getInstance().init(app);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        // join returns after the thread has died, by which time the uncaught-exception handlers
        // have run on it.
        thread.join();
        assertEquals(message, handedOn[0].getMessage());
        JsonObject log = log("android_exception_log", l -> l.has("exception") && message.equals(l.get("exception").getAsString()));
        assertEquals("start", log.get("actionPath").getAsString());
        // A crash report must carry no type field.
        assertFalse(log.has("type"));
        assertEquals(MacInfo.getInstance().mac, mac(log));
        assertEquals(BaseApp.channel, log.get("channel").getAsString());
    }

    @Test
    public void thePingedLinesAreReportedOnceEach() throws Exception {
        // a new process: no run left open and no report sent yet
        Field running = LinePinger.class.getDeclaredField("running");
        running.setAccessible(true);
        running.setBoolean(null, false);
        // Cleared so that the reporter sends again, as it would in a new process.
        LineReporter.getInstance().reported = false;
        // The count taken first lets the wait look for exactly one new group per line: with N
        // lines, before + N.
        int before = server.logGroups("client_log").size();
        Robolectric.buildActivity(ProMainActivity.class).setup();
        idleUntil(() -> RspLine.getLines() != null && server.logGroups("client_log").size() == before + RspLine.getLines().size());
        Set<String> ips = new HashSet<>();
        for (LineInfo line : RspLine.getLines()) {
            JsonObject log = log("client_log", l -> line.ipaddr.equals(l.get("server_ip").getAsString()));
            ips.add(line.ipaddr);
            assertEquals(String.valueOf(line.avgRttMs), log.get("ping").getAsString());
            assertEquals("0", log.get("packetLoss").getAsString());
            // the lines' TCP check (its listener answers, or refuses for a line that is down)
            assertEquals(String.valueOf(AvailableManager.getInstance().getResultCode(line.ipaddr)), log.get("available").getAsString());
            assertEquals(BaseApp.appVersion, log.get("version").getAsString());
        }
        // Distinct addresses make each server_ip match belong to one line only, so together with
        // the count each line was reported exactly once.
        assertEquals(RspLine.getLines().size(), ips.size());
    }

    @Test
    public void aRecordedSessionsTrafficIsUploadedWhenTheNextOneStarts() throws Exception {
        TrafficMonitor monitor = new TrafficMonitor();
        monitor.setServerIp("127.0.0.9");
        monitor.setRecording(true);
        monitor.start();
        // 2 << 20 and 5 << 20 are 2,097,152 and 5,242,880 bytes, which the log gives as 2.0 and
        // 5.0 MiB.
        monitor.updateTotals(2 << 20, 5 << 20);
        // one sample every 10 s
        Thread.sleep(11_000);
        // Both flags are cleared so that the sampled session ends before another monitor starts.
        monitor.setRunning(false);
        monitor.setRecording(false);
        int before = server.logGroups("client_bandwidth").size();
        // A new monitor that starts recording must upload the session the previous one kept.
        new TrafficMonitor().setRecording(true);
        // The predicate ignores the log's contents and waits only for a new group after the count
        // taken above.
        JsonObject log = log("client_bandwidth", l -> server.logGroups("client_bandwidth").size() > before);
        assertEquals("127.0.0.9", log.get("serverIP").getAsString());
        assertEquals("2.0", log.get("uploadTotal").getAsString());
        assertEquals("5.0", log.get("downloadTotal").getAsString());
        // bytes per second over the 10 s, in kbit
        assertEquals("1632", log.get("topUpload").getAsString());
        // With a single sample, the median equals the top value.
        assertEquals("1632", log.get("medianUpload").getAsString());
        assertEquals("4096", log.get("topDownload").getAsString());
        // The duration is the 10 s of the one sample, not the 11 s slept.
        assertEquals("10", log.get("duration").getAsString());
        assertEquals("android", log.get("device").getAsString());
    }
}
