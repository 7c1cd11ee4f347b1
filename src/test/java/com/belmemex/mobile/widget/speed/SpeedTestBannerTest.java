/*
 * Follows the experience plan's speed-test banner from the click through its tips, fail and
 * success dialogs to the report the server logs. The stub server's fperfDown flag switches its
 * speed-test sink between failing and working. showing scans the dialogs Robolectric has recorded
 * until one of the wanted class is on screen, so each step waits for the dialog that the previous
 * click leads to. The flag is shared with other tests, so every path clears it in a finally block.
 */
package com.belmemex.mobile.widget.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.OrderListActivity;
import com.belmemex.pro.AppTest;
import com.belmemex.pro.activity.ProMainActivity;
import com.brivotra.shadowsocks.available.FperfManager;
import com.brivotra.shadowsocks.expplan.ExpPlanManager;
import com.brivotra.shadowsocks.model.ToggleState;
import com.brivotra.shadowsocks.utils.VipUtils;
import com.google.gson.JsonObject;
import com.tordevio.core.entity.MacInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The experience plan's speed-test banner on the main screen, its dialogs, and the test itself
 * against the replacement server's speed-test sink.
 */
public class SpeedTestBannerTest extends AppTest {

    private static <T extends Dialog> T showing(Class<T> cls) throws InterruptedException {
        // A one-element array holds the match, because the lambda cannot assign a local variable.
        Object[] found = new Object[1];
        idleUntil(() -> {
            // The scan keeps the last showing match, so if several dialogs of the class are
            // showing, the last one in the list is returned.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (cls.isInstance(d) && d.isShowing()) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return cls.cast(found[0]);
    }

    public static class Passes {
        /**
         * A copy-on-write list lets the subscriber add states from whichever thread posts them
         * while the test reads the list.
         */
        final List<ToggleState> ends = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEnd(ToggleState state) {
            ends.add(state);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private ProMainActivity mainWithBanner() throws InterruptedException {
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class).setup().get();
        // The banner may still be hidden just after setup, so the main looper runs until the
        // screen's calls bring it up.
        idleUntil(() -> main.findViewById(R.id.speed_test_banner).getVisibility() == View.VISIBLE);
        return main;
    }

    @Test
    public void theBannerOpensTheTipsTheTestFailsThenARetryPassesAndIsReported() throws Exception {
        ProMainActivity main = mainWithBanner();
        main.findViewById(R.id.speed_test_banner).performClick();
        SpeedTestTipsDialog tips = showing(SpeedTestTipsDialog.class);
        // The expected text is built from the same resource and the same argument, 3, as the
        // dialog's own text.
        assertEquals(main.getString(R.string.speed_test_plan_tips_3, 3), text(tips, R.id.tv_gift));
        // With the sink down, the first test fails and the fail dialog appears.
        server.fperfDown = true;
        try {
            tips.findViewById(R.id.btn_sure).performClick();
            SpeedTestFailDialog fail = showing(SpeedTestFailDialog.class);
            server.fperfDown = false;
            // Counts the report groups before the retry, so the retry's group is the one at index
            // reports.
            int reports = server.logGroups("client_speed_test").size();
            fail.findViewById(R.id.btn_sure).performClick();
            SpeedTestSuccessDialog success = showing(SpeedTestSuccessDialog.class);
            // the plan is taken: the server records it and the banner goes; no paid time comes of it
            idleUntil(() -> !ExpPlanManager.getInstance().getExpPlan().enabled);
            assertEquals(View.GONE, main.findViewById(R.id.speed_test_banner).getVisibility());
            assertFalse(VipUtils.isVip());
            List<JsonObject> groups = server.logGroups("client_speed_test");
            // The retry adds exactly one group.
            assertEquals(reports + 1, groups.size());
            JsonObject log = groups.get(reports).getAsJsonArray("logs").get(0).getAsJsonObject();
            assertEquals("127.0.0.1", log.get("server_ip").getAsString());
            assertEquals(MacInfo.getInstance().mac, log.get("deviceCode").getAsString());
            // the server's line asks for 2 s: its sink sends for as long, then closes
            double duration = Double.parseDouble(log.get("duration").getAsString());
            // The lower bound of 1.5 s leaves slack below the 2 s that the line asks for.
            assertTrue(duration >= 1.5);
            long recv = Long.parseLong(log.get("recv").getAsString());
            assertTrue(recv > 0);
            // Bandwidth is recv divided by duration, checked to within 1. For example, recv
            // 4000000 over 2.0 gives 2000000.
            assertEquals(recv / duration, Double.parseDouble(log.get("bandwidth").getAsString()), 1);
            success.findViewById(R.id.tv_cancel).performClick();
            // The success dialog's cancel button opens the order list.
            assertEquals(OrderListActivity.class.getName(), nextStarted(main).getComponent().getClassName());
            // a later pass in which every line fails reports its failure, not the success before it
            Passes passes = new Passes();
            EventBus.getDefault().register(passes);
            server.fperfDown = true;
            // Starts another pass; its end state reaches the subscriber through the default bus.
            FperfManager.getInstance().retryFailed();
            FperfManager.getInstance().runNext();
            idleUntil(() -> !passes.ends.isEmpty());
            // Unregistered before the assertion, so the subscriber does not stay on the default
            // bus for later tests.
            EventBus.getDefault().unregister(passes);
            assertFalse(passes.ends.get(0).success);
        } finally {
            server.fperfDown = false;
        }
    }

    @Test
    public void closingTheBannerAsksKeepKeepsItAndGivingUpHidesIt() throws Exception {
        ProMainActivity main = mainWithBanner();
        View banner = main.findViewById(R.id.speed_test_banner);
        main.findViewById(R.id.iv_close).performClick();
        ConfirmCloseDialog keep = showing(ConfirmCloseDialog.class);
        assertEquals(main.getString(R.string.speed_test_cancel_tips, 3), text(keep, R.id.tv_cancel_tips));
        // Choosing to keep the plan closes the dialog and leaves the banner showing.
        keep.findViewById(R.id.btn_sure).performClick();
        assertFalse(keep.isShowing());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // the close icon takes one click per turn of the main looper
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.iv_close).performClick();
        showing(ConfirmCloseDialog.class).findViewById(R.id.tv_cancel).performClick();
        // Giving up hides the banner at once; the plan is disabled afterwards.
        assertEquals(View.GONE, banner.getVisibility());
        idleUntil(() -> !ExpPlanManager.getInstance().getExpPlan().enabled);
    }
}
