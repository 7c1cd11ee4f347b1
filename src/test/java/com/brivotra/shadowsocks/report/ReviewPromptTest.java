/*
 * Checks the store review prompt from start to finish. Each test writes connect results into the
 * saved GpReviewModel and builds the main activity under Robolectric. It then finds the prompt
 * among the shown dialogs, clicks a button, and checks the saved model, the started intent and the
 * record in the reviews log. Building the activity again after a change shows the new outcome.
 */
package com.brivotra.shadowsocks.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belmemex.mobile.R;
import com.belmemex.mobile.entity.GpReviewModel;
import com.belmemex.pro.AppTest;
import com.belmemex.pro.activity.ProMainActivity;
import com.brivotra.shadowsocks.utils.TimeUtils;
import com.google.gson.JsonObject;
import com.tordevio.core.entity.MacInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The review prompt of the main screen: when its rule holds, and what its two answers do.
 */
public class ReviewPromptTest extends AppTest {
    /**
     * One hour in milliseconds: 73 * HOUR is an hour past the 72-hour window, and 8 * 24 * HOUR is
     * eight days.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * Adds connect results of the given age to the stored history, as earlier connects did.
     */
    private GpReviewModel history(long age, boolean... results) {
        // Loads the saved model on every call and adds to it, so results from earlier calls in the
        // same test stay in the history.
        GpReviewModel model = GpReviewModel.loadModel(app);
        for (boolean success : results) {
            model.addConnectResult(app, new GpReviewModel.ConnectResult(TimeUtils.getCurrentTime() - age, 1000, success));
        }
        return model;
    }

    /**
     * Only a showing dialog whose custom view has btn_agree counts, so other dialogs are passed
     * over; null means the main screen did not ask.
     */
    private static MaterialDialog prompt() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && d.isShowing() && ((MaterialDialog) d).getCustomView() != null
                    && ((MaterialDialog) d).getCustomView().findViewById(R.id.btn_agree) != null) {
                return (MaterialDialog) d;
            }
        }
        return null;
    }

    private ProMainActivity main() {
        // setup() takes the activity through create, start and resume, so each call decides the
        // prompt again from what is saved.
        return Robolectric.buildActivity(ProMainActivity.class).setup().get();
    }

    /**
     * Matches a record of android_gp_reviews_log for this device's mac and the given actionPath; a
     * null cancel accepts any cancel value.
     */
    private static JsonObject reviewLog(String path, String cancel) throws InterruptedException {
        return ReportsTest.log("android_gp_reviews_log", l -> MacInfo.getInstance().mac.equals(l.get("mac").getAsString())
                && path.equals(l.get("actionPath").getAsString()) && (cancel == null || cancel.equals(l.get("cancel").getAsString())));
    }

    @Test
    public void afterEnoughGoodConnectsThePromptShowsAndAgreeOpensTheStoreListing() throws Exception {
        history(0, true, true, true);
        ProMainActivity main = main();
        MaterialDialog prompt = prompt();
        prompt.getCustomView().findViewById(R.id.btn_agree).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(nextStarted(main).getDataString().startsWith("market://details?id="));
        assertTrue(GpReviewModel.loadModel(app).isAgreeReview());
        // No paid account is logged in here, so the record marks the answer as coming from a
        // non-VIP.
        assertEquals("0", reviewLog("start->review", null).get("isVIP").getAsString());
    }

    @Test
    public void aVipIsNotAsked() throws Exception {
        // A day of paid time makes the logged-in account a VIP, so even a good history brings no
        // prompt.
        server.grantPaidTime(server.createAccount("fan@mail.invalid", "86", "13700002222", "secret4"), 86_400_000L);
        logIn("fan@mail.invalid", "secret4");
        history(0, true, true, true);
        main();
        assertNull(prompt());
    }

    @Test
    public void disagreeIsKeptForAWeekThenOneLastPromptAsks() throws Exception {
        history(0, true, true, true);
        main();
        MaterialDialog first = prompt();
        first.getCustomView().findViewById(R.id.btn_disagree).performClick();
        assertFalse(first.isShowing());
        reviewLog("start->cancel", "1");
        main();
        assertNull(prompt());
        GpReviewModel model = GpReviewModel.loadModel(app);
        // Moving the first show back eight days, past a week, and marking it shown once makes the
        // next activity show the last prompt.
        model.setFirstShowTime(TimeUtils.getCurrentTime() - 8 * 24 * HOUR);
        model.saveShowOnce(app, true);
        main();
        MaterialDialog last = prompt();
        assertEquals(last.getContext().getString(R.string.no_thank_you),
                ((TextView) last.getCustomView().findViewById(R.id.btn_disagree)).getText().toString());
        last.getCustomView().findViewById(R.id.btn_disagree).performClick();
        // The first refusal is logged with cancel "1" and this last one with "0"; after it the
        // prompt does not come back.
        reviewLog("start->cancel", "0");
        main();
        assertNull(prompt());
    }

    @Test
    public void theRuleWantsThreeResultsOfTheLast72HoursWithAtLeast85PercentGood() {
        // Results 73 hours old fall outside the window and do not count; if they did, the next
        // call would already hold five.
        assertFalse(history(73 * HOUR, true, true, true).shouldShowReview());
        assertFalse(history(0, true, true).shouldShowReview());
        // This third fresh result makes three good results inside the window, so the rule now
        // holds.
        assertTrue(history(0, true).shouldShowReview());
        // 5 good of 6 is 83 %, 6 of 7 is 86 %
        assertFalse(history(0, false, true, true).shouldShowReview());
        assertTrue(history(0, true).shouldShowReview());
    }
}
