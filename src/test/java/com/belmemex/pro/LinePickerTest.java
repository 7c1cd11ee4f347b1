/*
 * Drives the line picker from a logged-in main screen and checks that each pick reaches the config
 * of the VPN service the main screen starts next. Every test begins with a fresh paid account
 * whose main screen has finished its opening ping run. openPicker taps the line row, builds the
 * started LineRouteActivity from the captured intent and waits for its rows. pickAndConnect runs a
 * pick, hands the picker's result back and returns the config of the next started service.
 * LinePinger's static running flag is shared by all tests, so it is reset by reflection before
 * each one.
 */
package com.belmemex.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.AppListActivity;
import com.belmemex.mobile.activity.LineRouteActivity;
import com.belmemex.pro.activity.ProMainActivity;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.entity.LineMode;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.expplan.ExpPlanManager;
import com.brivotra.shadowsocks.line.CacheManager;
import com.brivotra.shadowsocks.ping.LinePinger;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.tordevio.core.entity.MacInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;

/**
 * The line picker as the main screen opens it: lines, pings, line and mode picks that the next
 * connect uses.
 */
public class LinePickerTest extends AppTest {
    /**
     * The main screen the current test drives; the mode test replaces it, and openPicker and
     * pickAndConnect always act on the latest one.
     */
    private ProMainActivity main;
    /**
     * LinePinger's static "running" field, made accessible once per test and read with a null
     * target because it is static.
     */
    private Field running;

    /**
     * True while a ping run is in progress.
     */
    private boolean pinging() throws Exception {
        return running.getBoolean(null);
    }

    @Before
    public void logInAndOpenMain() throws Exception {
        // a ping run that an earlier test's screen left unfinished would turn this one's away
        running = LinePinger.class.getDeclaredField("running");
        // Reset before anything else opens, so the main screen's own ping run can start.
        running.setAccessible(true);
        running.setBoolean(null, false);
        // A null prepare result tells the shadow that VPN permission is already granted, so a
        // connect starts the service without a permission screen.
        ShadowVpnService.setPrepareResult(null);
        restartSelection();
        // The nanoTime suffix gives each test its own email and phone; for example a remainder of
        // 23456789 gives the phone "13723456789".
        String email = "lines" + System.nanoTime() + "@mail.invalid";
        // 86,400,000 ms is one day of paid time, enough for the account to connect.
        server.grantPaidTime(server.createAccount(email, "86", "137" + (System.nanoTime() % 100000000), "secret8"), 86_400_000L);
        openMain(logIn(email, "secret8"));
    }

    private void openMain(ProMainActivity screen) throws Exception {
        main = screen;
        // the main screen pings the lines when it opens
        idleUntil(() -> PrefsUtil.getObject(app, "ping_lines") != null);
        // Stored results alone are not enough: the run must also have cleared its flag, or a later
        // ping request would be turned away. Checked reflection exceptions become AssertionError
        // because the lambda cannot throw them.
        idleUntil(() -> {
            try {
                return !pinging();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private LineRouteActivity openPicker() throws Exception {
        // Six rows: rows 1 to 5 hold the server's five lines, as the listing test reads them, and
        // row 0 is not a line.
        return openPicker(6);
    }

    private LineRouteActivity openPicker(int rows) throws Exception {
        main.findViewById(R.id.rlt_line).performClick();
        // The started intent is captured, not run, so the test builds the picker itself from it
        // and keeps its extras.
        Intent intent = nextStarted(main);
        assertEquals(LineRouteActivity.class.getName(), intent.getComponent().getClassName());
        LineRouteActivity picker = Robolectric.buildActivity(LineRouteActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.list);
        // The list fills asynchronously; the wait ends only at exactly the expected count.
        idleUntil(() -> list.getAdapter().getCount() == rows);
        return picker;
    }

    /**
     * Hands the picker's result back to the main screen, as Android does when it closes, and
     * returns the config of the VPN service that the main screen then starts.
     */
    private SsConfig pickAndConnect(LineRouteActivity picker, Runnable pick) throws Exception {
        // The empty body pops each queued service intent. Without this drain, the wait below could
        // return an earlier connect's intent and a stale config.
        while (shadowOf(main).getNextStartedService() != null) {
            // the services that earlier connects started
        }
        pick.run();
        // A pick must finish the picker; its result code and data are then delivered as Android
        // would on close.
        assertTrue(picker.isFinishing());
        // The intent names LineRouteActivity so Robolectric can match the result to the request
        // that started the picker.
        shadowOf(main).receiveResult(new Intent(main, LineRouteActivity.class), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // A one-element array lets the polled lambda keep the first service intent it finds. Once
        // that intent is set, no further intents are popped.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = started[0] != null ? started[0] : shadowOf(main).getNextStartedService()) != null);
        return started[0].getParcelableExtra(ShadowsocksVpnService.EXTRA_CONFIG);
    }


    @Test
    public void theServersLinesAreListedWithTheirMeasuredDelay() throws Exception {
        LineRouteActivity picker = openPicker();
        ListView list = picker.findViewById(R.id.list);
        // The ping results the main screen stored when it opened, which the rows must match by
        // line id.
        RspLine pinged = (RspLine) PrefsUtil.getObject(app, "ping_lines");
        assertEquals(5, pinged.lines.size());
        for (int i = 1; i < 6; i++) {
            LineInfo line = (LineInfo) list.getAdapter().getItem(i);
            // each row holds its line's measured loss and delay
            for (LineInfo measured : pinged.lines) {
                if (measured.id == line.id) {
                    assertEquals(measured.lost, line.lost);
                    assertEquals(measured.avgRttMs, line.avgRttMs);
                }
            }
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(line.name, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
            // A line with no measured delay (0 or less) shows "--ms"; a delay of 42 shows "42ms".
            assertEquals(line.avgRttMs <= 0 ? "--ms" : line.avgRttMs + "ms", ((TextView) row.findViewById(R.id.tv_ms)).getText().toString());
        }
    }

    @Test
    public void pullingToRefreshPingsTheLinesAgain() throws Exception {
        LineRouteActivity picker = openPicker();
        // Opening the picker may start another run; it must end before a refresh can be requested.
        idleUntil(() -> {
            try {
                return !pinging();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Zeroing ping_time lets the final wait tell a new run apart: only a refresh that
        // completes stores a time above 0.
        PrefsUtil.putValue(app, "ping_time", 0L);
        SwipeRefreshLayout swipe = picker.findViewById(R.id.swipe_refresh);
        // Shows the spinner as the gesture would; the app must clear it when its run ends.
        swipe.setRefreshing(true);
        // the pull gesture ends in the layout calling its refresh listener
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idleUntil(() -> !swipe.isRefreshing() && (long) PrefsUtil.getValue(app, "ping_time", 0L) > 0);
    }

    @Test
    public void autoGoesBackToTheAutomaticChoiceAndAPickedLineIsShownAndConnected() throws Exception {
        CacheManager.getInstance().selectLine(13);
        LineRouteActivity picker = openPicker();
        SsConfig config = pickAndConnect(picker, () -> picker.findViewById(R.id.fl_atuo).performClick());
        assertTrue(CacheManager.getInstance().isAuto());
        // the server recommends its least loaded line that is up
        assertEquals("127.0.0.6", config.host);

        LineRouteActivity again = openPicker();
        ListView list = again.findViewById(R.id.list);
        int position = 1;
        while (((LineInfo) list.getAdapter().getItem(position)).id != 13) {
            position++;
        }
        // Copied to a final local because the click lambda needs an effectively final value.
        int row = position;
        config = pickAndConnect(again, () -> list.performItemClick(null, row, row));
        // A manual pick connects to that line's own host, renames the main screen's line label and
        // turns the automatic choice off.
        assertEquals("127.0.0.4", config.host);
        assertEquals("Los Angeles 1", ((TextView) main.findViewById(R.id.tv_line_name)).getText().toString());
        assertFalse(CacheManager.getInstance().isAuto());
    }

    @Test
    public void eachModeIsKeptAndReachesTheNextConnect() throws Exception {
        // Starts in APP mode, so the first round (media) is a real change of mode.
        CacheManager.getInstance().setLineMode(LineMode.APP);
        // Bypass comes last because its round reopens the main screen under a plan without per-app
        // VPN, which stays in force for the rest of the test.
        int[] rows = {R.id.ll_media, R.id.rlt_app, R.id.rlt_global, R.id.ll_bypass};
        for (int row : rows) {
            if (row == R.id.ll_bypass) {
                // the bypass row is offered where the device's plan has no per-app VPN: the app
                // reads the plan when its main screen opens
                server.planWithoutAppVpn(MacInfo.getInstance().mac);
                openMain(Robolectric.buildActivity(ProMainActivity.class).setup().get());
                idleUntil(() -> !ExpPlanManager.getInstance().isSupportAppVpn());
            }
            // after the media mode the picker lists only the websocket line
            LineRouteActivity picker = openPicker(row == R.id.rlt_app ? 2 : 6);
            // The bypass row shows only in the last round, under that plan; in the other rounds it
            // stays gone.
            assertEquals(row == R.id.ll_bypass ? View.VISIBLE : View.GONE, picker.findViewById(R.id.ll_bypass).getVisibility());
            SsConfig config = pickAndConnect(picker, () -> picker.findViewById(row).performClick());
            // Media connects with "SSW", the others with "SS". Only APP mode sends chosen apps.
            // Routes map bypass to "bypass-china", APP to "ai-proxy" and everything else to "all".
            assertEquals(row == R.id.ll_media ? "SSW" : "SS", config.proto);
            assertEquals(row == R.id.rlt_app, config.proxyApps);
            assertEquals(row == R.id.ll_bypass ? "bypass-china" : row == R.id.rlt_app ? "ai-proxy" : "all", config.route);
        }
        assertEquals(LineMode.BYPASS_CHN, CacheManager.getInstance().getMode());
        // and so it is after a restart
        restartSelection();
        assertEquals(LineMode.BYPASS_CHN, CacheManager.getInstance().getMode());
        assertEquals("bypass-china", CacheManager.getInstance().getRoute());
    }

    @Test
    public void whileConnectedWithNoPingsStoredThePickerShowsAndKeepsTheServersLines() throws Exception {
        // With stored pings and the cached line response both gone, the picker can only list lines
        // it gets from the server, while the connected flag is set.
        PrefsUtil.remove(app, "ping_lines");
        RspBase.clear(RspLine.class);
        CacheManager.getInstance().setConnected(true);
        openPicker();
        assertEquals(5, RspLine.getLines().size());
        // Cleared so later tests do not start in the connected state.
        CacheManager.getInstance().setConnected(false);
    }

    @Test
    public void theAppsChosenInTheListReachTheNextConnect() throws Exception {
        // APP mode is the mode whose picker offers choosing apps.
        CacheManager.getInstance().setLineMode(LineMode.APP);
        installApp("com.example.maps", "Maps", false);
        LineRouteActivity picker = openPicker();
        picker.findViewById(R.id.tv_choose).performClick();
        Intent request = nextStarted(picker);
        ActivityController<AppListActivity> list = Robolectric.buildActivity(AppListActivity.class, request).setup();
        ListView apps = list.get().findViewById(R.id.list);
        // The one installed app is the list's only entry.
        idleUntil(() -> apps.getAdapter().getCount() == 1);
        apps.performItemClick(null, 0, 0);
        // Back closes the app list with its result; the lifecycle is then run to destroy, as
        // Android would do when it closes.
        list.get().onBackPressed();
        list.pause().stop().destroy();
        // Delivering the app list's result to the picker is itself the pick: pickAndConnect then
        // requires the picker to have finished with its own result.
        SsConfig config = pickAndConnect(picker, () -> shadowOf(picker).receiveResult(request,
                shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent()));
        assertTrue(config.proxyApps);
        assertTrue(config.individual.contains("com.example.maps"));
    }
}
