package com.belmemex.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;

import com.belmemex.mobile.widget.PrivacyDialog;
import com.belmemex.pro.activity.ProMainActivity;
import com.belmemex.pro.activity.SplashActivity;
import com.brivotra.shadowsocks.utils.PrefsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

public class StartTest extends AppTest {

    @Test
    public void theFirstStartAsksForConsentAndAgreeingOpensTheMainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        dialog.findViewById(com.belmemex.mobile.R.id.agree).performClick();
        assertEquals(ProMainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue((boolean) PrefsUtil.getValue(app, "isAgreePrivacy", false));
    }

    @Test
    public void aLaterStartSkipsTheDialog() throws Exception {
        PrefsUtil.putValue(app, "isAgreePrivacy", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ProMainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    @SuppressWarnings("removal")
    public void disagreeingEndsTheApp() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.findViewById(com.belmemex.mobile.R.id.disagree).performClick();
            fail("the app went on");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertFalse((boolean) PrefsUtil.getValue(app, "isAgreePrivacy", false));
    }
}
