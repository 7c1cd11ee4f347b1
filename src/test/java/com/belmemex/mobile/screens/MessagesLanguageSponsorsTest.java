/*
 * Drives the message list, language picker and sponsor grid against the stub API server that the
 * base class starts, checking what a user would see. The list tests scroll to the end and send the
 * idle scroll state by hand, which is the step that makes a screen ask for its next page.
 * answeredCount then waits for every running API call to end before it reads the row count. The
 * server's notification count is static state shared with the other tests, so the test that
 * changes it sets it back to 45 in a finally block.
 */
package com.belmemex.mobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.HelpActivity;
import com.belmemex.mobile.activity.LanguageActivity;
import com.belmemex.mobile.activity.MessageDetailActivity;
import com.belmemex.mobile.activity.MessageListActivity;
import com.belmemex.mobile.activity.PayerListActivity;
import com.belmemex.mobile.util.LanguageUtils;
import com.belmemex.pro.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

public class MessagesLanguageSponsorsTest extends AppTest {

    /**
     * Scrolls the list to its end and lets it settle there, as a user's fling does.
     */
    private static void scrollToEnd(AbsListView list) throws InterruptedException {
        // Selecting the last row moves the list to its end. The wait holds until that row is laid
        // out, so the idle state sent by settle arrives with the end actually in view.
        list.setSelection(list.getCount() - 1);
        idleUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        settle(list);
    }

    private static void settle(AbsListView list) {
        // Calls the scroll listener that the screen itself registered, passing the idle state. The
        // list tests rely on this call, made at the end of the list, to request the next page.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * The rows of the list once the requests it made have been answered.
     */
    private int answeredCount(AbsListView list) throws Exception {
        // settleCalls returns once both API clients have had no running call for 300 ms, with the
        // main looper run in between. The count read afterwards therefore includes every page
        // answer that has arrived.
        settleCalls();
        return list.getCount();
    }

    private static String text(View row, int id) {
        // The view with this id must be a TextView; a missing id or a view of another type throws
        // here.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String in(String language, int id) {
        // Copies the app's configuration so that only the locale differs. The string is read from
        // a context built on that copy, and the app's own resources are untouched. For example,
        // in("zh", R.string.help) gives the Chinese help title whatever language is in use.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return app.createConfigurationContext(config).getString(id);
    }

    @Test
    public void theMessageListShowsTheServersNotificationsPageByPageAndOpensOne() throws Exception {
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        AbsListView list = messages.findViewById(R.id.list);
        // The first page holds 20 of the server's 45 notifications, numbered down from the top
        // row, "Notice 45".
        idleUntil(() -> list.getCount() == 20 && list.getChildCount() > 0);
        assertEquals("Notice 45", text(list.getChildAt(0), R.id.title));
        scrollToEnd(list);
        // settling at the end again before the answer asks for no second copy of the page
        settle(list);
        // The second page brings the count to 20 + 20 = 40.
        assertEquals(40, answeredCount(list));
        scrollToEnd(list);
        // The third page holds the remaining 5, so the count reaches 45.
        idleUntil(() -> list.getCount() == 45);
        scrollToEnd(list);
        // Settling at the end once all 45 rows are in shows the all-loaded toast.
        assertEquals(messages.getString(R.string.all_data_has_been_loaded), ShadowToast.getTextOfLatestToast());
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Notice 1", text(last, R.id.title));
        last.findViewById(R.id.detail).performClick();
        // nextStarted returns the intent whether the list screen or the application started it,
        // and the detail screen is built from that intent.
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, nextStarted(messages)).setup().get();
        assertEquals("Text of notice 1", text(detail.getWindow().getDecorView(), R.id.log));
    }

    @Test
    public void aLaterPageWithNoListKeepsTheRowsAndAnEmptyListSettlesQuietly() throws Exception {
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        AbsListView list = messages.findViewById(R.id.list);
        idleUntil(() -> list.getCount() == 20 && list.getChildCount() > 0);
        // the server withdraws all but a page's notifications: the next page has no list
        server.setNotifications(20);
        try {
            scrollToEnd(list);
            // After a later page with no list, the first page's 20 rows are still there and the
            // count is not reset to 0.
            assertEquals(20, answeredCount(list));
            server.setNotifications(0);
            // Builds a new screen while the server has no notifications, so its first page is
            // empty.
            AbsListView none = Robolectric.buildActivity(MessageListActivity.class).setup().get().findViewById(R.id.list);
            assertEquals(0, answeredCount(none));
            // settle is used here rather than scrollToEnd because there is no row to scroll to.
            settle(none);
        } finally {
            // Runs even when an assertion above fails, because the static server is shared by
            // every test in the run.
            server.setNotifications(45);
        }
    }

    /**
     * Picks the language in the picker as a user does; true when the picker took it as a change.
     */
    private static boolean pick(int id) {
        // A fresh picker is built for each pick, so each click is judged against the language that
        // the previous pick stored.
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        language.findViewById(id).performClick();
        // A picker that finishes has taken a change. Choosing the language already in use leaves
        // it open, so pick returns false.
        return language.isFinishing();
    }

    private static String helpTitle() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        return text(help.getWindow().getDecorView(), R.id.tv_title);
    }

    @Test
    public void theLanguageSwitchesBetweenChineseAndEnglishAndTheScreensFollow() throws Exception {
        // the starting language, set in the picker
        assertTrue(pick(R.id.language_zh));
        assertEquals(in("zh", R.string.help), helpTitle());
        // the language in use is no change
        assertFalse(pick(R.id.language_zh));
        // The targets alternate, so each pick differs from the one before and must finish the
        // picker.
        for (String target : new String[]{"en", "zh", "en"}) {
            assertTrue(pick(target.equals("en") ? R.id.language_us : R.id.language_zh));
            assertEquals(in(target, R.string.help), helpTitle());
        }
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        // The loop ends on English, so the English mark shows in a new picker.
        assertEquals(View.VISIBLE, language.findViewById(R.id.iv_us).getVisibility());
        // symbols go, in either language's script; letters and the spaces between words stay
        assertEquals("map a spam", LanguageUtils.removeSymbols("map, a spam！"));
    }

    @Test
    public void theSponsorListShowsTheServersSponsors() throws Exception {
        PayerListActivity sponsors = Robolectric.buildActivity(PayerListActivity.class).setup().get();
        AbsListView grid = sponsors.findViewById(R.id.goodsList);
        idleUntil(() -> grid.getCount() == 20 && grid.getChildCount() > 0);
        // Each grid cell is itself a TextView, unlike the message rows, which hold a title view.
        assertEquals("sponsor25", ((TextView) grid.getChildAt(0)).getText().toString());
        scrollToEnd(grid);
        settle(grid);
        // The second page adds the last 5 sponsors: 20 + 5 = 25.
        assertEquals(25, answeredCount(grid));
        // Position 24 is the last of the 25 cells. It reads sponsor1, so the grid counts down from
        // sponsor25.
        grid.setSelection(24);
        idleUntil(() -> grid.getLastVisiblePosition() == 24);
        assertEquals("sponsor1", ((TextView) grid.getChildAt(grid.getChildCount() - 1)).getText().toString());
    }
}
