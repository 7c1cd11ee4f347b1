/*
 * Checks MemberCenterActivity's goods list and buy button against the API stub server and the
 * billing client that StoreTest installs. open() builds the activity and waits until the list
 * holds two rows, so every test starts from the server's subscription goods. rows() reads one text
 * view from each row for the assertions. Prices, flow launches and purchases come from what a test
 * adds to store before opening the screen. Whether logIn was called decides if buying goes to the
 * login or to the store's flow.
 */
package com.belmemex.pro.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient.SkuType;
import com.belmemex.mobile.activity.LoginActivity;
import com.belmemex.mobile.activity.PayResultActivity;
import com.belmemex.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MemberCenterTest extends StoreTest {

    /**
     * The given text view of each goods row shown.
     */
    private static List<String> rows(MemberCenterActivity mc, int id) {
        // The list's first child holds every goods row as its own children, so those children, not
        // the list's, are read.
        ViewGroup row = (ViewGroup) ((ViewGroup) mc.findViewById(R.id.listview)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            texts.add(text(row.getChildAt(i).findViewById(id)));
        }
        return texts;
    }

    private MemberCenterActivity open() throws Exception {
        MemberCenterActivity mc = Robolectric.buildActivity(MemberCenterActivity.class).setup().get();
        // Waiting for both rows keeps tests from clicking or reading before the server's goods
        // have loaded.
        idleUntil(() -> rows(mc, R.id.tv_name).size() == 2);
        return mc;
    }

    @Test
    public void theServersGoodsAreListedAtStorePricesWithTheVipAccount() throws Exception {
        // 3 × 86,400,000 ms is three days; the extra 60,000 ms keeps the remaining time at three
        // whole days while the test runs, which tv_remain must show.
        logIn("vip9@mail.invalid", 3 * 86_400_000L + 60_000);
        // 4,990,000 is the price in micro-units, that is 4.99 USD, matching the formatted text.
        store.addSkuDetails(SkuType.SUBS, "vip_month", "US$4.99", 4_990_000, "USD");
        MemberCenterActivity mc = open();
        // The store's price reaches the first row after open() has returned, so it is awaited
        // separately.
        idleUntil(() -> rows(mc, R.id.tv_current).get(0).equals("US$4.99"));
        assertEquals(Arrays.asList("Monthly membership", "Yearly membership"), rows(mc, R.id.tv_name));
        // Only vip_month has store details, so the second row keeps a price that is not the
        // store's.
        assertEquals("\uffe5240", rows(mc, R.id.tv_current).get(1));
        assertEquals(View.VISIBLE, mc.findViewById(R.id.rlt_vip).getVisibility());
        assertEquals("Left: 3 days", text(mc.findViewById(R.id.tv_remain)));
    }

    @Test
    public void theToggleSwitchesBetweenSubscriptionAndBoostGoods() throws Exception {
        MemberCenterActivity mc = open();
        // llt_change toggles the list: one click shows the single boost item, a second click goes
        // back to the two subscription items.
        mc.findViewById(R.id.llt_change).performClick();
        assertEquals(Arrays.asList("One week"), rows(mc, R.id.tv_name));
        mc.findViewById(R.id.llt_change).performClick();
        assertEquals(2, rows(mc, R.id.tv_name).size());
    }

    @Test
    public void buyingLoggedOutOpensTheLogin() throws Exception {
        MemberCenterActivity mc = open();
        // Logged out, buy must open LoginActivity without ever launching the store's flow, which
        // launchCount 0 confirms.
        mc.findViewById(R.id.btn_buy).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(mc).getComponent().getClassName());
        assertEquals(0, store.launchCount());
    }

    @Test
    public void buyingStartsTheStoresFlowThatEndsUnpaidAndSaysSo() throws Exception {
        // A paid time of 0 skips grantPaidTime, so the buyer has no membership.
        logIn("buyer9@mail.invalid", 0);
        store.addSkuDetails(SkuType.SUBS, "vip_month", "US$4.99", 4_990_000, "USD");
        MemberCenterActivity mc = open();
        mc.findViewById(R.id.btn_buy).performClick();
        String failed = mc.getString(R.string.pay_failed);
        // With no next purchase set, the flow ends unpaid and the screen must toast pay_failed;
        // the wait covers the flow's asynchronous answer.
        idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, store.launchCount());
    }

    @Test
    public void aPaidPurchaseIsVerifiedAndThePayResultShowsTheRefusal() throws Exception {
        logIn("payer9@mail.invalid", 0);
        store.addSkuDetails(SkuType.SUBS, "vip_month", "US$4.99", 4_990_000, "USD");
        // This purchase is paid (purchaseState 0) and carries the signature text given second; the
        // verification refuses it, and PayResultActivity must report that.
        store.setNextPurchase("{\"orderId\":\"GPA.9\",\"packageName\":\"com.belmemex.gppro\",\"productId\":\"vip_month\","
                + "\"purchaseState\":0,\"purchaseToken\":\"tok9\",\"purchaseTime\":1}", "c2ln");
        MemberCenterActivity mc = open();
        mc.findViewById(R.id.btn_buy).performClick();
        // Robolectric records started intents without starting them, so the intent is fed into a
        // new PayResultActivity by hand.
        Intent next = nextStarted(mc);
        assertEquals(PayResultActivity.class.getName(), next.getComponent().getClassName());
        PayResultActivity pay = Robolectric.buildActivity(PayResultActivity.class, next).setup().get();
        String failed = pay.getString(R.string.pay_failed);
        // tv_name changes to pay_failed only once the verification answer arrives.
        idleUntil(() -> failed.equals(text(pay.findViewById(R.id.tv_name))));
        assertEquals("The purchase could not be verified with the store", ShadowToast.getTextOfLatestToast());
        // vip_month is shown as its period.
        assertEquals("1 month", text(pay.findViewById(R.id.tv_day)));
    }
}
