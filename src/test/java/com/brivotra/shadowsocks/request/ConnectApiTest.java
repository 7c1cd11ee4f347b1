/*
 * Each test logs in a fresh account on the stub server, runs fetchLines or clickConnect, and
 * checks both the reply and the VPN sessions the server holds.
 */
package com.brivotra.shadowsocks.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivotra.shadowsocks.ServerTest;
import com.brivotra.shadowsocks.entity.RspConnect;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.entity.RspMisInfo;

import org.junit.Test;

import apistub.ApiStubServer;

/**
 * The lines and the connect pipeline (misc info, lines, session) as the main screen drives them.
 */
public class ConnectApiTest extends ServerTest {

    private ApiStubServer.Account logIn(String email) throws Exception {
        ApiStubServer.Account a = server.createAccount(email, "86", "1370000" + email.length(), "secret9");
        ServerTest.<RspMisInfo>call(cb -> ApiRequests.accountLoginAndRefreshMisInfo(email, "secret9", cb));
        return a;
    }

    @Test
    public void theServersLinesAreListed() throws Exception {
        logIn("lines@mail.invalid");
        Outcome<RspLine> lines = call(ApiRequests::fetchLines);
        assertEquals(5, lines.value.lines.size());
        assertTrue(lines.value.lines.get(0).ipaddr.startsWith("127.0.0."));
    }

    @Test
    public void aPaidAccountGetsASessionWithAConfigForTheVpn() throws Exception {
        server.grantPaidTime(logIn("paid@mail.invalid"), 3600_000L);
        Outcome<RspConnect> connect = call(cb -> ApiRequests.clickConnect(12, cb));
        assertNull(connect.error);
        assertEquals(12, connect.value.lineId);
        assertNotNull(server.vpnSession(connect.value.session));
        assertEquals("127.0.0.3", connect.value.config.get("server"));
    }

    @Test
    public void anUnpaidAccountIsExpired() throws Exception {
        logIn("free@mail.invalid");
        int open = server.openVpnSessions();
        // With no paid time the pipeline stops at the misc-info stage with membershipExpiredCode,
        // before any session is opened, so the server's open count does not change.
        Outcome<RspConnect> connect = call(cb -> ApiRequests.clickConnect(-1, cb));
        assertEquals(ApiRequests.membershipExpiredCode, connect.error.getCode());
        assertEquals(ApiCallbacks.STAGE_MISC_INFO, connect.error.getStage());
        assertEquals(open, server.openVpnSessions());
    }
}
