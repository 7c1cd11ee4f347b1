/*
 * Base for the purchase-screen tests. Before each test it installs a new StandInBillingClient and
 * removes it afterwards. It also adds helpers that create and log in a server account and read a
 * view's text.
 */
package com.belmemex.pro.activity;

import android.view.View;
import android.widget.TextView;

import com.belmemex.pro.AppTest;
import com.tordevio.billingclient.util.StandInBillingClient;

import org.junit.After;
import org.junit.Before;

import apistub.ApiStubServer;

/**
 * The purchase screens against the replacement server and a fresh stand-in store that knows only
 * what a test adds.
 */
public abstract class StoreTest extends AppTest {
    protected StandInBillingClient store;

    @Before
    public void openStore() {
        // A new client per test keeps SKU details, purchases and launch counts from carrying over;
        // closeStore runs as an @After even when a test fails.
        store = StandInBillingClient.install();
    }

    @After
    public void closeStore() {
        StandInBillingClient.uninstall();
    }

    protected ApiStubServer.Account logIn(String email, long paidMillis) throws Exception {
        ApiStubServer.Account a = server.createAccount(email, null, null, "secret9");
        // A paid time of zero or less grants nothing, so the account stays without membership.
        if (paidMillis > 0) {
            server.grantPaidTime(a, paidMillis);
        }
        // Logs in through the app with the password the account was created with.
        logIn(email, "secret9");
        return a;
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
