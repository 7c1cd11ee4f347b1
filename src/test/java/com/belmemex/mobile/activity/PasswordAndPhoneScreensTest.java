/*
 * Walks the screens that change credentials, each test reading the outcome back from the test
 * server's account record: registering in two steps, resetting a forgotten password, binding a
 * phone, setting a password after an SMS login, changing it, and choosing a calling code. Screens
 * opened by a tap are built from the intent the previous activity started, via nextStarted, since
 * Robolectric does not launch them itself. Waits on server replies go through idleUntil, most of
 * them until the screen is finishing.
 */
package com.belmemex.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belmemex.mobile.R;
import com.belmemex.mobile.helper.CallingCodeManager;
import com.belmemex.pro.activity.ProMainActivity;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.request.ApiRequests;

import org.junit.Test;
import org.robolectric.Robolectric;

import apistub.ApiStubServer;

public class PasswordAndPhoneScreensTest extends AccountTest {

    @Test
    public void registerInTwoStepsAndLandLoggedIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.tv_register);
        // start is kept because the login later receives the register result under this same
        // intent.
        Intent start = nextStarted(login);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, start).setup().get();
        type(register, R.id.input_phone, "13700000004");
        type(register, R.id.input_psw, "secret8");
        tap(register, R.id.tv_register);
        // The SMS step becomes visible only after the server has answered the phone and password.
        idleUntil(() -> register.findViewById(R.id.ll_sms_valid).getVisibility() == View.VISIBLE);
        type(register, R.id.input_sms, server.smsCode("13700000004"));
        tap(register, R.id.tv_sms_valid);
        idleUntil(register::isFinishing);
        ApiStubServer.Account a = server.accountByPhone("13700000004");
        assertEquals("secret8", a.password);
        // Robolectric does not deliver activity results, so the register result is handed to the
        // login by hand; only then does the login start the main screen.
        shadowOf(login).receiveResult(start, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals(ProMainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(String.valueOf(a.id), RspBase.getCache(RspLogin.class).user_id);
    }

    @Test
    public void forgotPasswordResetsIt() throws Exception {
        ApiStubServer.Account a = server.createAccount(null, "86", "13700000005", "secret7");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.input_psw_login, R.id.tv_forget);
        ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class, nextStarted(login)).setup().get();
        type(forget, R.id.user_phone, "13700000005");
        tap(forget, R.id.sms_code, R.id.tv_send_valid);
        // Polling the server until it holds a code for the number avoids reading it before the
        // request has arrived.
        idleUntil(() -> server.smsCode("13700000005") != null);
        type(forget, R.id.sms_code, server.smsCode("13700000005"));
        tap(forget, R.id.tv_next);
        type(forget, R.id.user_new_pwd, "newpass9");
        type(forget, R.id.user_new_pwd_again, "newpass9");
        tap(forget, R.id.tv_confirm);
        idleUntil(forget::isFinishing);
        // a is the object the server returned, and the assertion reads its password after the
        // reset with no new lookup.
        assertEquals("newpass9", a.password);
    }

    @Test
    public void bindAPhone() throws Exception {
        // Binding needs a logged-in account without a phone, hence null here; the test then checks
        // the record gained one.
        ApiStubServer.Account a = createAndLogIn("bind@mail.invalid", null);
        BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
        type(bind, R.id.phone_login, "13700000006");
        tap(bind, R.id.sms_login, R.id.tv_send_valid);
        idleUntil(() -> server.smsCode("13700000006") != null);
        type(bind, R.id.sms_login, server.smsCode("13700000006"));
        tap(bind, R.id.btn_phone_binding);
        idleUntil(bind::isFinishing);
        assertEquals("13700000006", a.phone);
    }

    @Test
    public void setAPasswordAfterSmsLogin() throws Exception {
        startApp();
        // This test logs in through the API calls rather than the screens; the code must be
        // fetched first so that the server holds one to read on the next line.
        call(cb -> ApiRequests.fetchSmsCode("86", "13700000007", "login", cb));
        call(cb -> ApiRequests.smsLoginAndRefreshMisInfo("86", "13700000007", server.smsCode("13700000007"), cb));
        BindPwdActivity bind = Robolectric.buildActivity(BindPwdActivity.class).setup().get();
        type(bind, R.id.input_psw, "secret9");
        type(bind, R.id.input_psw_again, "secret9");
        tap(bind, R.id.btn_set_pwd);
        idleUntil(bind::isFinishing);
        assertEquals("secret9", server.accountByPhone("13700000007").password);
        // password_setup in the cached mis-info shows the app refreshed it after setting the
        // password.
        assertTrue(RspBase.getCache(RspMisInfo.class).password_setup);
    }

    @Test
    public void changeThePassword() throws Exception {
        ApiStubServer.Account a = createAndLogIn("change@mail.invalid", "13700000008");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        tap(info, R.id.tv_change);
        ChangePswActivity change = Robolectric.buildActivity(ChangePswActivity.class, nextStarted(info)).setup().get();
        type(change, R.id.input_old_psw, "secret7");
        type(change, R.id.input_new_psw, "secret10");
        type(change, R.id.input_new_psw_again, "secret10");
        tap(change, R.id.btn_change_psw);
        idleUntil(change::isFinishing);
        assertEquals("secret10", a.password);
    }

    @Test
    public void pickACountryCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.input_phone_login, R.id.ll_phone_head);
        CountryCodeActivity pick = Robolectric.buildActivity(CountryCodeActivity.class, nextStarted(login)).setup().get();
        RecyclerView list = pick.findViewById(R.id.rv_country);
        // Four rows are expected in the country list; the third is taken and asserted to be +81
        // before it is clicked.
        idleUntil(() -> list.getChildCount() == 4);
        View japan = list.getChildAt(2);
        assertEquals("+81", ((TextView) japan.findViewById(R.id.tv_country_code)).getText().toString());
        japan.performClick();
        assertTrue(pick.isFinishing());
        assertEquals("+81", ((TextView) login.findViewById(R.id.input_phone_login).findViewById(R.id.tv_phone_head)).getText().toString());
        assertEquals("+81", CallingCodeManager.getInstance().getSelectedCountry().getCalling_code());
        // CallingCodeManager is a singleton, so the selection is cleared to keep it from leaking
        // into other tests.
        CallingCodeManager.getInstance().setSelectedCountry(null);
    }
}
