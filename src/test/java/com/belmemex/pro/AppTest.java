/*
 * Base for the app's Robolectric tests. Before each test it points the API host, log and storage
 * endpoints at one stub server kept for the whole run, starts the app's providers, and clears
 * cached answers and cookies. After each test it waits for outstanding API calls to end. Its
 * helpers drive the UI as a user would, through the splash consent, login, taps and typing. They
 * wait by running the main looper until a condition holds or 20 s pass. Started screens are found
 * in the intents Robolectric records, looking first in the activity's queue and then in the
 * application's.
 */
package com.belmemex.pro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belmemex.mobile.R;
import com.belmemex.mobile.activity.LoginActivity;
import com.belmemex.pro.activity.ProMainActivity;
import com.belmemex.pro.activity.SplashActivity;
import com.brivotra.shadowsocks.api.ApiManager;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspConnect;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.entity.RspRegister;
import com.brivotra.shadowsocks.line.CacheManager;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.dralarex.shadowsocks.Constants;

import com.tordevio.core.host.HostManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import apistub.ApiStubServer;

/**
 * The app as the manifest starts it (ProMyApp), its providers started as Android would, against
 * the replacement API server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so one server serves every test in the JVM; port 0 lets the system pick a free port.
     */
    protected static ApiStubServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = ApiStubServer.start(0);
        }
        System.setProperty("api.host", server.baseUrl());
        // the setting is read (and its change told to the API clients) when the host is asked for
        HostManager.getInstance().getHost();
        System.setProperty("sls.endpoint", server.slsEndpoint());
        System.setProperty("oss.endpoint", server.ossEndpoint());
        app = RuntimeEnvironment.getApplication();
        StartApp.startProviders(app);
        Constants.Path.EXE = new File("stubs/bin").getAbsolutePath();
        // These cached answers are held statically, so they are cleared to keep one test's login,
        // account and line answers out of the next test.
        for (Class<?> cls : new Class<?>[]{RspLogin.class, RspRegister.class, RspMisInfo.class, RspLine.class, RspConnect.class}) {
            RspBase.clear(cls);
        }
        ApiManager.getInstance().clearCookies();
    }

    /**
     * The app's start as a user meets it: the launcher, its consent agreed to, and the main screen
     * it opens, once the device has logged in there and its account info has arrived.
     */
    protected ProMainActivity startApp() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Agreeing lets the launcher start the main screen, which is then built from that intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class, nextStarted(splash)).setup().get();
        // A cached account-info answer shows that the login made at start has been answered.
        idleUntil(() -> RspBase.getCache(RspMisInfo.class) != null);
        // the screen's own calls end before the user goes on: their answers would land after the next login's
        settleCalls();
        return main;
    }

    /**
     * The login screen that the title bar of the main screen, after the app's start, opens.
     */
    protected LoginActivity openLogin() throws Exception {
        ProMainActivity main = startApp();
        tap(main, R.id.title_bar, R.id.llt_right);
        return Robolectric.buildActivity(LoginActivity.class, nextStarted(main)).setup().get();
    }

    /**
     * Logs the account in by email on the login screen after the app's start; returns the main
     * screen that the login opens.
     */
    protected ProMainActivity logIn(String email, String password) throws Exception {
        LoginActivity login = openLogin();
        tap(login, R.id.ll_email_login);
        type(login, R.id.input_email, email);
        type(login, R.id.input_psw_email_login, password);
        tap(login, R.id.btn_email_login);
        // A fresh list collects the started screens here. Callers that need those screens call
        // mainScreenAfter with a list of their own.
        return mainScreenAfter(login, new ArrayList<>());
    }

    /**
     * Once the login screen has closed: the screens it started, in order, added to started, and the
     * main screen among them, opened.
     */
    protected ProMainActivity mainScreenAfter(LoginActivity login, List<String> started) throws InterruptedException {
        // Started intents are read only once login is finishing, so everything it started is
        // already queued.
        idleUntil(login::isFinishing);
        Intent main = null;
        // Drains the whole queue, and the last main-screen intent found is kept. If none is found,
        // the assertion message lists every screen that was started.
        for (Intent i; (i = shadowOf(login).getNextStartedActivity()) != null; ) {
            started.add(i.getComponent().getClassName());
            if (i.getComponent().getClassName().equals(ProMainActivity.class.getName())) {
                main = i;
            }
        }
        assertNotNull(started.toString(), main);
        return Robolectric.buildActivity(ProMainActivity.class, main).setup().get();
    }

    /**
     * Types into the input widget (phone, password, code or email) of that id.
     */
    protected static void type(Activity a, int input, String text) {
        ((EditText) a.findViewById(input).findViewById(R.id.et)).setText(text);
    }

    /**
     * Taps the view (the path of ids leads into nested widgets); the main looper then runs, as ButterKnife takes no second tap before it does.
     */
    protected static void tap(Activity a, int... path) {
        // The first id is looked up from the window's root, and each later id inside the previous
        // view. For example, (title_bar, llt_right) finds the right button within the title bar.
        View v = a.getWindow().getDecorView();
        for (int id : path) {
            v = v.findViewById(id);
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The answer of the request (or its ApiError).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected static Object call(Consumer<ApiCallbacks.ApiCallback> request) throws InterruptedException {
        // null here means the request is not yet answered. An onSuccess(null) leaves it null, so
        // the wait ends in the "not in time" failure.
        final Object[] out = {null};
        request.accept(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                out[0] = result;
            }

            @Override
            public void onError(ApiError error) {
                out[0] = error;
            }
        });
        idleUntil(() -> out[0] != null);
        return out[0];
    }

    /**
     * Lets the API calls that a test left running end, and their answers reach the main thread,
     * before the next test's app starts: they would land in its state.
     */
    @After
    public void settleCalls() throws Exception {
        // Gives up after 10 s even if calls are still running. Otherwise it returns once both
        // clients have been quiet for 300 ms.
        long end = System.currentTimeMillis() + 10_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
            for (String name : new String[]{"client", "tlsClient"}) {
                // Reads the private client fields by reflection; a client that is still null
                // counts as quiet.
                java.lang.reflect.Field field = ApiManager.class.getDeclaredField(name);
                field.setAccessible(true);
                okhttp3.OkHttpClient client = (okhttp3.OkHttpClient) field.get(ApiManager.getInstance());
                // Any running call restarts the 300 ms quiet period.
                if (client != null && client.dispatcher().runningCallsCount() > 0) {
                    quietSince = System.currentTimeMillis();
                }
            }
            // Each pass runs the main-thread work that is already queued, including answers just
            // delivered. The 20 ms sleep gives network threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Drops the line selection singleton, as a new process of the app starts without it; it is
     * read again from the preferences when next asked for.
     */
    protected static void restartSelection() throws Exception {
        java.lang.reflect.Field instance = CacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Sets the static instance to null; the next getInstance builds the singleton again.
        instance.set(null, null);
    }

    /**
     * An app installed on the device, as the package manager lists it.
     */
    protected void installApp(String packageName, String label, boolean system) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM marks a system app, which the app list hides unless its setting shows them.
        info.applicationInfo.flags = system ? android.content.pm.ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Runs the main looper (its delayed posts too) until the condition holds.
     */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each pass moves the main looper's clock forward 200 ms, running the delayed posts due in
        // that time, then sleeps 20 ms of real time for background threads. The loop stops after
        // 20 s of real time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        // The condition is checked once more, so it passes if it turned true on the last pass;
        // otherwise the test fails with "not in time".
        assertTrue("not in time", condition.getAsBoolean());
    }

    /**
     * The next activity the app or the given activity started, waiting for it.
     */
    protected Intent nextStarted(Activity from) throws InterruptedException {
        final Intent[] next = new Intent[1];
        idleUntil(() -> {
            // The activity's own queue is checked before the application's. Once an intent is
            // found it is held, so later passes pop no other.
            if (next[0] == null) {
                next[0] = shadowOf(from).getNextStartedActivity();
            }
            if (next[0] == null) {
                next[0] = shadowOf(app).getNextStartedActivity();
            }
            return next[0] != null;
        });
        return next[0];
    }
}
