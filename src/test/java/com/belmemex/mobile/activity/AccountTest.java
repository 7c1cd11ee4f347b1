/*
 * Base for the account screen tests: createAndLogIn registers an account on the test server, with
 * calling code 86 only when a phone is given, then logs in by email with the shared password.
 */
package com.belmemex.mobile.activity;

import com.belmemex.pro.AppTest;

import apistub.ApiStubServer;

/**
 * The account screens, after an account has logged in as the app does.
 */
abstract class AccountTest extends AppTest {

    /**
     * An account with that email, phone and password "secret7", logged in as the app does.
     */
    ApiStubServer.Account createAndLogIn(String email, String phone) throws Exception {
        ApiStubServer.Account a = server.createAccount(email, phone == null ? null : "86", phone, "secret7");
        logIn(email, "secret7");
        return a;
    }
}
