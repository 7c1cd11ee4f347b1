/*
 * Checks AboutActivity against the test server. It shows the app's version and, when the server's
 * update info reports a newer one, a tap on that row opens the store page for this package. Five
 * quick taps on the icon zip the logs, upload them with credentials the server issued, and toast
 * success.
 */
package com.belmemex.mobile.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.AboutActivity;
import com.belmemex.pro.AppTest;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspStsInfo;
import com.brivotra.shadowsocks.entity.RspUpdateInfo;
import com.brivotra.shadowsocks.request.ApiRequests;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.zip.ZipInputStream;

public class AboutTest extends AppTest {

    @Test
    public void aboutShowsTheVersionAndOpensTheServersNewerOneInTheStore() throws Exception {
        // what the main screen's start asks the server
        ApiRequests.checkUpdate(null);
        idleUntil(() -> RspBase.getCache(RspUpdateInfo.class) != null);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The label joins "V", the version name, two spaces, "build " and the version code, so
        // name 1.0.0 and code 1 give the text asserted.
        assertEquals("V1.0.0  build 1", ((TextView) about.findViewById(R.id.tv_current_version)).getText().toString());
        assertEquals(about.getString(R.string.has_update), ((TextView) about.findViewById(R.id.tv_update_version)).getText().toString());
        about.findViewById(R.id.rlt_update_version).performClick();
        Intent store = nextStarted(about);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void fiveQuickTapsOnTheIconUploadTheLogsAndSaySo() throws Exception {
        server.createAccount("logs@example.com", null, null, "secret7");
        // The login's mis-info must be cached before AboutActivity opens, since the test then
        // waits for the upload credentials the screen fetches.
        ApiRequests.accountLoginAndRefreshMisInfo("logs@example.com", "secret7", null);
        idleUntil(() -> RspBase.getCache(RspMisInfo.class) != null);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // the uploader's credentials from the server
        idleUntil(() -> RspBase.getCache(RspStsInfo.class) != null);
        View icon = about.findViewById(R.id.icon);
        // Five performClick calls in a row count as quick taps.
        for (int i = 0; i < 5; i++) {
            icon.performClick();
        }
        idleUntil(() -> about.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        // The upload is found by the "-click-" part of its object name rather than by a fixed key.
        Map.Entry<String, byte[]> upload = server.ossObjects().entrySet().stream()
                .filter(e -> e.getKey().contains("-click-")).findFirst().get();
        assertTrue(upload.getKey(), upload.getKey().endsWith(".zip"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.getValue()))) {
            assertTrue(zip.getNextEntry().getName().endsWith(".log"));
        }
    }
}
