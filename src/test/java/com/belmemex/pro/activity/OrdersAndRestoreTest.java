/*
 * Checks the order list's paging and the restore action against orders and accounts made on the
 * API stub server. The order test adds 25 orders and waits for the first page. It then calls the
 * list's scroll listener directly to make the activity ask for the next page. settleCalls lets
 * that request finish.
 */
package com.belmemex.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AbsListView;
import android.widget.ListView;

import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.HelpActivity;
import com.belmemex.mobile.activity.OrderListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStubServer;

public class OrdersAndRestoreTest extends StoreTest {

    @Test
    public void theOrderListShowsTheServersOrdersPageByPage() throws Exception {
        ApiStubServer.Account a = logIn("orders9@mail.invalid", 0);
        // A first page of 20 followed by a second page holds all 25 orders: 20 + 5 = 25.
        for (int i = 0; i < 25; i++) {
            server.addOrder(a, 3, "finished");
        }
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        ListView list = orders.findViewById(R.id.list);
        idleUntil(() -> list.getCount() == 20 && list.getChildCount() > 0);
        assertEquals(orders.getString(R.string.finished), text(list.getChildAt(0).findViewById(R.id.tv_status)));
        // The first row is the newest order, numbered 25 for this account.
        assertEquals("O" + a.id + "-25", text(list.getChildAt(0).findViewById(R.id.tv_no)));
        list.setSelection(19);
        idleUntil(() -> list.getLastVisiblePosition() == 19);
        // the list settles at its end twice before the next page's answer: that page comes once
        for (int i = 0; i < 2; i++) {
            // Calling the listener with SCROLL_STATE_IDLE acts as the list stopping at row 19, its
            // last loaded row.
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        settleCalls();
        // 25 rather than 30: the two idle events appended the remaining 5 orders only once.
        assertEquals(25, list.getCount());
    }

    @Test
    public void restoringPurchasesFindsNoneAndSaysSo() throws Exception {
        logIn("restore9@mail.invalid", 0);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.llt_restore).performClick();
        // A new account has no orders, so restoring finds none and toasts no_restore_order.
        assertEquals(help.getString(R.string.no_restore_order), ShadowToast.getTextOfLatestToast());
    }
}
