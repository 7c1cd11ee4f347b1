/*
 * Drives the account calls of ApiRequests against the stub server from ServerTest. Each test makes
 * accounts or codes on the server and runs a request through call(), which gives an Outcome
 * holding either a value or an error. It then checks the value, the error code and stage, and the
 * login state kept in RspLogin and the RspBase cache. The login methods log in and then refresh
 * the misc info, so their Outcome carries the account's info.
 */
package com.brivotra.shadowsocks.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivotra.shadowsocks.ServerTest;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspRegister;

import org.junit.Test;

import apistub.ApiStubServer;

public class AccountApiTest extends ServerTest {

    @Test
    public void registeringThisDeviceGivesCredentialsThatLogIn() throws Exception {
        // register takes no user input; the username and password it returns are what the next
        // call logs in with.
        Outcome<RspRegister> reg = call(ApiRequests::register);
        assertNull(reg.error);
        Outcome<RspMisInfo> info = call(cb -> ApiRequests.accountLoginAndRefreshMisInfo(reg.value.username, reg.value.password, cb));
        assertNull(info.error);
        assertTrue(RspLogin.isLogin());
        // A newly registered account has no paid time, so its info reads as expired.
        assertTrue(info.value.isExpired());
    }

    @Test
    public void emailAndPasswordLogInAndShowTheAccount() throws Exception {
        ApiStubServer.Account a = server.createAccount("ann@mail.invalid", null, null, "secret1");
        Outcome<RspMisInfo> info = call(cb -> ApiRequests.accountLoginAndRefreshMisInfo("ann@mail.invalid", "secret1", cb));
        assertEquals(a.id, info.value.user_id);
        assertEquals("ann@mail.invalid", RspBase.getCache(RspMisInfo.class).email);
        assertFalse(RspLogin.getAuthorization().isEmpty());
    }

    @Test
    public void phoneAndPasswordLogIn() throws Exception {
        server.createAccount(null, "86", "13800000001", "secret2");
        Outcome<RspMisInfo> info = call(cb -> ApiRequests.loginPhoneAndRefreshMisInfo("86", "13800000001", "secret2", cb));
        assertNull(info.error);
        assertEquals("13800000001", info.value.phone);
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        server.createAccount("bob@mail.invalid", null, null, "right1");
        Outcome<RspMisInfo> info = call(cb -> ApiRequests.accountLoginAndRefreshMisInfo("bob@mail.invalid", "wrong1", cb));
        assertEquals(ApiStubServer.CODE_WRONG_PASSWORD, info.error.getCode());
        assertFalse(RspLogin.isLogin());
    }

    @Test
    public void theSmsCodeTheServerIssuedLogsIn() throws Exception {
        Outcome<Object> sent = call(cb -> ApiRequests.fetchSmsCode("86", "13900000002", "login", cb));
        assertNull(sent.error);
        // A code other than the one issued is refused with CODE_BAD_SMS_CODE; the issued code is
        // then read back from the stub server.
        Outcome<RspMisInfo> wrong = call(cb -> ApiRequests.smsLoginAndRefreshMisInfo("86", "13900000002", "000000x", cb));
        assertEquals(ApiStubServer.CODE_BAD_SMS_CODE, wrong.error.getCode());
        String code = server.smsCode("13900000002");
        Outcome<RspMisInfo> info = call(cb -> ApiRequests.smsLoginAndRefreshMisInfo("86", "13900000002", code, cb));
        assertEquals("13900000002", info.value.phone);
        // An account made by SMS login has no password set up.
        assertFalse(info.value.password_setup);
    }

    @Test
    public void afterLogoutTheServerAsksToLogInAgain() throws Exception {
        server.createAccount("cid@mail.invalid", null, null, "secret3");
        // The explicit type argument is needed because the result is not assigned, which leaves
        // nothing to infer RspMisInfo from.
        ServerTest.<RspMisInfo>call(cb -> ApiRequests.accountLoginAndRefreshMisInfo("cid@mail.invalid", "secret3", cb));
        Outcome<RspBase> out = call(ApiRequests::logout);
        assertNull(out.error);
        Outcome<RspMisInfo> info = call(ApiRequests::fetchMisInfo);
        // Once the session has ended, the misc-info stage fails with CODE_REQUIRE_LOGIN.
        assertEquals(ApiCallbacks.CODE_REQUIRE_LOGIN, info.error.getCode());
        assertEquals(ApiCallbacks.STAGE_MISC_INFO, info.error.getStage());
        assertNotNull(info.error.getMessage());
    }
}
