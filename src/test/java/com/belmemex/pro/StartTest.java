/*
 * Drives SplashActivity under Robolectric through first and later starts, and checks what it
 * stores through PrefsUtil. Each test builds the activity with setup(), reads the latest dialog
 * from ShadowDialog, and clicks agree or disagree. It then checks the intent returned by
 * nextStarted or the app's exit. The isAgreePrivacy preference is the state the tests share:
 * absent means a first start that shows PrivacyDialog, and true means the dialog is skipped. The
 * referrer test must register a bindable referrer service before the splash is built, so that the
 * service exists when the activity binds to it.
 */
package com.belmemex.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.belmemex.mobile.widget.PrivacyDialog;
import com.belmemex.pro.activity.ProMainActivity;
import com.belmemex.pro.activity.SplashActivity;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

public class StartTest extends AppTest {

    @Test
    public void theFirstStartAsksForConsentAndAgreeingOpensTheMainScreen() throws Exception {
        // setup() runs create, start and resume, so a dialog shown in any of those steps is
        // already the latest one when the next line reads it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        dialog.findViewById(com.belmemex.mobile.R.id.agree).performClick();
        assertEquals(ProMainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // The false default makes this assert fail if agreeing never wrote the preference at all.
        assertTrue((boolean) PrefsUtil.getValue(app, "isAgreePrivacy", false));
    }

    @Test
    public void aFirstStartWhoseReferrerHasNoIdAfterItsKeyKeepsNone() throws Exception {
        // the store's referrer service, as the device's Play Store answers it
        PackageInfo store = new PackageInfo();
        // Installing the store's package lets the shadow package manager know the package that the
        // bind intent's component belongs to.
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = store.packageName;
        resolved.serviceInfo.name = service.getClassName();
        // Registering a ResolveInfo for exactly this intent makes queries for the bind intent find
        // the referrer service.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolved);
        // Binding with this intent connects to the given component and receives this stub as its
        // binder; the c override answers every request with an install_referrer whose
        // AdInstallReferrer key has nothing after the '='.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "AdInstallReferrer=");
                return details;
            }
        });
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Draining the main looper delivers the service connection and whatever the splash posts
        // after reading the referrer; without it the assert could run before anything was stored.
        shadowOf(Looper.getMainLooper()).idle();
        // A key with no value after it must leave AdInstallReferrer unset, so only the empty
        // default comes back.
        assertEquals("", PrefsUtil.getValue(app, "AdInstallReferrer", ""));
    }

    @Test
    public void aLaterStartSkipsTheDialog() throws Exception {
        // Stored consent makes this a later start.
        PrefsUtil.putValue(app, "isAgreePrivacy", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Null means no dialog of any kind was shown while the activity was set up.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ProMainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // After starting the main screen, the splash must also have finished itself.
        assertTrue(splash.isFinishing());
    }

    @Test
    @SuppressWarnings("removal")
    public void disagreeingEndsTheApp() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The current manager is kept so the finally block can restore it; later tests in the same
        // JVM would otherwise run with exits blocked.
        SecurityManager before = System.getSecurityManager();
        // checkPermission is overridden as empty, so every other check passes; only checkExit
        // throws. This turns System.exit into a catchable SecurityException whose message carries
        // the status.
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
            // Reaching this line means the click returned without calling System.exit.
            fail("the app went on");
        } catch (SecurityException expected) {
            // The message "exit 0" shows that the app ended with status 0.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // Disagreeing must leave consent unrecorded.
        assertFalse((boolean) PrefsUtil.getValue(app, "isAgreePrivacy", false));
    }
}
