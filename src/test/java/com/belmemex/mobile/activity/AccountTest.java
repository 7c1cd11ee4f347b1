package com.belmemex.mobile.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belmemex.mobile.R;
import com.belmemex.pro.AppTest;

import apistub.ApiStubServer;

/**
 * The account screens' inputs and taps, and the API calls a test makes for the steps before a screen.
 */
abstract class AccountTest extends AppTest {

    /**
     * Types into the input widget (phone, password, code or email) of that id.
     */
    static void type(Activity a, int input, String text) {
        ((EditText) a.findViewById(input).findViewById(R.id.et)).setText(text);
    }

    /**
     * Taps the view (the path of ids leads into nested widgets); the main looper then runs, as ButterKnife takes no second tap before it does.
     */
    static void tap(Activity a, int... path) {
        View v = a.getWindow().getDecorView();
        for (int id : path) {
            v = v.findViewById(id);
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An account with that email, phone and password "secret7", logged in as the app does.
     */
    static ApiStubServer.Account createAndLogIn(String email, String phone) throws InterruptedException {
        ApiStubServer.Account a = server.createAccount(email, phone == null ? null : "86", phone, "secret7");
        logIn(email, "secret7");
        return a;
    }
}
