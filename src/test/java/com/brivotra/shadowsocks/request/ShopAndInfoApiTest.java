/*
 * Runs the shop, order, notification, sponsor and info calls of ApiRequests against the stub
 * server. Most of these need no login; those that do use a local helper that makes an account and
 * logs it in. Paged calls take a page number and return that page along with total_pages.
 */
package com.brivotra.shadowsocks.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.brivotra.shadowsocks.ServerTest;
import com.brivotra.shadowsocks.entity.ReqPlay;
import com.brivotra.shadowsocks.entity.RspAppInfo;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspCallingCode;
import com.brivotra.shadowsocks.entity.RspGoods;
import com.brivotra.shadowsocks.entity.RspMenuInfo;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspNotificationList;
import com.brivotra.shadowsocks.entity.RspOrderList;
import com.brivotra.shadowsocks.entity.RspPlay;
import com.brivotra.shadowsocks.entity.RspSponsors;
import com.brivotra.shadowsocks.entity.RspUpdateInfo;

import org.junit.Test;

import apistub.ApiStubServer;

public class ShopAndInfoApiTest extends ServerTest {

    /**
     * Accounts made here have only an email and a password, with no phone.
     */
    private ApiStubServer.Account logIn(String email) throws Exception {
        ApiStubServer.Account a = server.createAccount(email, null, null, "secret8");
        ServerTest.<RspMisInfo>call(cb -> ApiRequests.accountLoginAndRefreshMisInfo(email, "secret8", cb));
        return a;
    }

    @Test
    public void thePlayShopListsSubscriptionAndBoostGoods() throws Exception {
        // The goods list is fetched without logging in first.
        Outcome<RspGoods> goods = call(cb -> ApiRequests.fetchGoods("subscription", cb));
        assertEquals(3, goods.value.getGoods().size());
        assertEquals("vip_month", goods.value.getGoods().get(0).getGoogle_product_id());
    }

    @Test
    public void purchaseVerificationIsRefused() throws Exception {
        logIn("buyer@mail.invalid");
        // The purchase JSON and signature are passed as given. The stub refuses to verify them,
        // and the account's expiry is still not after now, so a refused purchase adds no paid
        // time.
        Outcome<RspPlay> play = call(cb -> ApiRequests.play(new ReqPlay("{\"productId\":\"vip_month\"}", "c2ln"), cb));
        assertEquals(ApiStubServer.CODE_NOT_VERIFIED, play.error.getCode());
        Outcome<RspMisInfo> info = call(ApiRequests::fetchMisInfo);
        assertFalse(info.value.expire_at_time > System.currentTimeMillis());
    }

    @Test
    public void ordersComePageByPage() throws Exception {
        ApiStubServer.Account a = logIn("orders@mail.invalid");
        // 25 orders at 20 a page give a full first page and 5 on the second, hence 2 pages.
        for (int i = 0; i < 25; i++) {
            server.addOrder(a, 1, "paid");
        }
        Outcome<RspOrderList> second = call(cb -> ApiRequests.fetchOrders(cb, 2));
        assertEquals(5, second.value.orders.size());
        assertEquals(2, second.value.total_pages);
    }

    @Test
    public void notificationsComePageByPage() throws Exception {
        // A full page holds 20, so 3 pages mean the server has between 41 and 60 notifications.
        Outcome<RspNotificationList> first = call(cb -> ApiRequests.fetchNotifications(cb, 1));
        assertEquals(20, first.value.notifications.size());
        assertEquals(3, first.value.total_pages);
    }

    @Test
    public void sponsorsAreListed() throws Exception {
        Outcome<RspSponsors> sponsors = call(cb -> ApiRequests.fetchSponsors(1, "sponsor", cb));
        assertEquals("sponsor25", sponsors.value.sponsors.get(0).nick);
    }

    @Test
    public void callingCodesMenusAppAndUpdateInfoAreCached() throws Exception {
        // The app-info and update checks below read the caches these calls fill
        // (RspAppInfo.getMessageInfo, RspBase.getCache) rather than the Outcome, so they show that
        // the replies were stored.
        Outcome<RspCallingCode> codes = call(ApiRequests::fetchCallingCodes);
        assertEquals("+86", codes.value.countries.get(0).getCalling_code());
        Outcome<RspMenuInfo> menus = call(ApiRequests::fetchMenuInfo);
        assertEquals(8, menus.value.menus.length);
        Outcome<RspAppInfo> app = call(ApiRequests::fetchAppInfo);
        assertNull(app.error);
        assertEquals("Connected", RspAppInfo.getMessageInfo().connected_msg);
        Outcome<RspUpdateInfo> update = call(ApiRequests::checkUpdate);
        assertEquals(2, RspBase.getCache(RspUpdateInfo.class).update_info.version);
    }
}
