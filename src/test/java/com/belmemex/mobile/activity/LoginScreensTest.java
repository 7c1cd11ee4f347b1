/*
 * Drives LoginActivity through its three modes against the test server: phone and password, email
 * and password, and phone with an SMS code. Each test creates or requests an account, checks the
 * toast for an empty field, then hands off to refusesThenLogsIn, which checks the refusal of a
 * wrong secret and the main screen after the right one. Each test then reads the login state the
 * app cached: the RspLogin user id, the bound phone or email, and the stored session cookie.
 */
package com.belmemex.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belmemex.mobile.R;
import com.belmemex.pro.activity.ProMainActivity;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.user.UserManager;
import com.brivotra.shadowsocks.utils.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class LoginScreensTest extends AccountTest {

    private LoginActivity login;

    @Before
    public void startAndOpenLogin() throws Exception {
        login = openLogin();
    }

    /**
     * The panel's button refuses the field left empty, then the wrong password (or code) the
     * server refuses, then logs in with the right one: the login closes and the main screen it
     * starts shows the account by its phone. Returns the screens started.
     */
    private List<String> refusesThenLogsIn(int button, int secretInput, String emptyToast, String refused, String right,
            String phone) throws Exception {
        tap(login, button);
        // The empty-field toast is raised within the tap itself, so no idling is needed here,
        // unlike the server's refusal below.
        assertEquals(emptyToast, ShadowToast.getTextOfLatestToast());
        type(login, secretInput, "wrong77");
        tap(login, button);
        // The refusal comes after a server round trip, so the test idles until the latest toast
        // equals it; the same wrong secret serves for passwords and SMS codes.
        idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        type(login, secretInput, right);
        tap(login, button);
        List<String> started = new ArrayList<>();
        // mainScreenAfter records the names of the activities started on the way into started,
        // which the SMS test later searches.
        ProMainActivity main = mainScreenAfter(login, started);
        // The name view shows the calling code and number joined with no plus sign or space, for
        // example 86 followed by the eleven digits.
        assertEquals(server.accountByPhone(phone).cc + phone, ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        return started;
    }

    private static String loggedInUser() {
        return RspBase.getCache(RspLogin.class).user_id;
    }

    @Test
    public void phoneAndPassword() throws Exception {
        int id = server.createAccount(null, "86", "13700000001", "secret7").id;
        // Clearing the phone field first makes the empty-phone toast come before any password
        // check.
        type(login, R.id.input_phone_login, "");
        tap(login, R.id.btn_login);
        assertEquals(login.getString(R.string.warnning_phone), ShadowToast.getTextOfLatestToast());
        type(login, R.id.input_phone_login, "13700000001");
        refusesThenLogsIn(R.id.btn_login, R.id.input_psw_login, login.getString(R.string.warnning_psw),
                "Wrong account or password", "secret7", "13700000001");
        assertEquals(String.valueOf(id), loggedInUser());
        assertEquals("13700000001", UserManager.getInstance().getBindUser().phone);
    }

    @Test
    public void emailAndPassword() throws Exception {
        int id = server.createAccount("mail1@mail.invalid", "86", "13700000002", "secret7").id;
        tap(login, R.id.ll_email_login);
        assertEquals(View.GONE, login.findViewById(R.id.phone_login).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.email_login).getVisibility());
        type(login, R.id.input_email, "mail1@mail.invalid");
        // a password field, masked or shown, which a keyboard neither suggests for nor learns from
        EditText password = login.findViewById(R.id.input_psw_email_login).findViewById(R.id.et);
        // Masking with TYPE_MASK_VARIATION keeps only the variation bits, so other flags on the
        // field don't affect the comparison.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        tap(login, R.id.input_psw_email_login, R.id.iv_lock);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        refusesThenLogsIn(R.id.btn_email_login, R.id.input_psw_email_login, login.getString(R.string.warnning_psw),
                "Wrong account or password", "secret7", "13700000002");
        assertEquals(String.valueOf(id), loggedInUser());
        assertEquals("mail1@mail.invalid", UserManager.getInstance().getEmail());
        // the login's session cookie took the place of the device's, and is the one kept
        String token = RspLogin.getAuthorization().substring("Bearer ".length());
        // substring drops the seven-character "Bearer " prefix; the prefs string is then searched
        // as JSON text for a value field equal to the bare token.
        assertTrue(((String) PrefsUtil.getValue(login, "absCookies", "")).contains("\"value\":\"" + token + "\""));
    }

    @Test
    public void phoneAndTheSmsCodeTheServerIssued() throws Exception {
        tap(login, R.id.ll_sms_login);
        assertEquals(View.VISIBLE, login.findViewById(R.id.sms_login).getVisibility());
        type(login, R.id.input_sms_phone, "13700000003");
        tap(login, R.id.input_sms_phone_code, R.id.tv_send_valid);
        // the client's answer (its toast) must come before the next tap's toasts
        idleUntil(() -> login.getString(R.string.sms_send_success).equals(ShadowToast.getTextOfLatestToast()));
        List<String> started = refusesThenLogsIn(R.id.btn_sms_login, R.id.input_sms_phone_code,
                login.getString(R.string.warnning_sms_code), "Wrong verification code", server.smsCode("13700000003"), "13700000003");
        assertEquals(String.valueOf(server.accountByPhone("13700000003").id), loggedInUser());
        // a new account has no password yet: it is asked to set one
        assertTrue(started.contains(BindPwdActivity.class.getName()));
    }
}
