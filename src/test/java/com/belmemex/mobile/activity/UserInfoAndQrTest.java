/*
 * Covers the user info screen and QR login against the test server: logging out clears the cached
 * login and account info, a scanned code is confirmed so that the device that created it can then
 * log in with it as a ticket, and a camera request with no answer closes the scanner.
 */
package com.belmemex.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.belmemex.mobile.R;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UserInfoAndQrTest extends AccountTest {

    @Test
    public void userInfoShowsTheAccountAndLogsOut() throws Exception {
        createAndLogIn("info@mail.invalid", "13700000009");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // tv_mail shows the phone, not the email, for an account that has both.
        assertEquals("13700000009", ((TextView) info.findViewById(R.id.tv_mail)).getText().toString());
        tap(info, R.id.btn_exit);
        idleUntil(info::isFinishing);
        assertNull(RspBase.getCache(RspLogin.class));
        assertNull(RspBase.getCache(RspMisInfo.class));
    }

    @Test
    public void qrLoginConfirmsTheScannedCode() throws Exception {
        int id = createAndLogIn("qr@mail.invalid", "13700000010").id;
        // The server issues the code another device would display; the same string is the scanned
        // text and, at the end, the ticket.
        String code = server.newQrCode("tv");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        tap(info, R.id.btn_login);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QRScannerActivity scan = Robolectric.buildActivity(QRScannerActivity.class, nextStarted(info)).setup().get();
        // the camera is a device: its decoded frame is handed to the activity's handler; the login's
        // loading dialog came before its dialog
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        scan.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        // Comparing by identity with the dialog seen before the scan waits for a new dialog rather
        // than the loading one.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // The positive button confirms the login for the scanned code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(scan::isFinishing);
        // the device that showed the code now logs in as the account
        assertEquals(String.valueOf(id), ((RspLogin) call(cb -> ApiRequests.loginWithTicket(code, cb))).user_id);
    }

    @Test
    public void aCameraRequestThatEndsWithNoAnswerClosesTheScanner() {
        QRScannerActivity scan = Robolectric.buildActivity(QRScannerActivity.class).setup().get();
        // the permission dialog was dismissed: its result holds nothing
        scan.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA}, new int[0]);
        assertTrue(scan.isFinishing());
    }
}
