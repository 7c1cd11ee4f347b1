/*
 * Points the client at one ApiStubServer shared by the run and lets tests make API requests and
 * wait for their answers. Before each test it sets the api.host and sls.endpoint properties and
 * clears cached responses and cookies. call() wraps a request in a callback that fills an Outcome.
 * idleUntil pumps the main looper until a condition holds or 20 seconds pass.
 */
package com.brivotra.shadowsocks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivotra.shadowsocks.api.ApiManager;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspConnect;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspRegister;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;

import com.tordevio.core.host.HostManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.Consumer;

import apistub.ApiStubServer;

/**
 * Runs the client against the replacement API server of stubs/server, which the API host setting
 * points at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClientTestApp.class)
public abstract class ServerTest {
    protected static ApiStubServer server;

    @Before
    public void pointAtServer() throws Exception {
        // The static field makes the first test start the server and every later test reuse it.
        if (server == null) {
            server = ApiStubServer.start(0);
        }
        System.setProperty("api.host", server.baseUrl());
        // the setting is read (and its change told to the API clients) when the host is asked for
        HostManager.getInstance().getHost();
        System.setProperty("sls.endpoint", server.slsEndpoint());
        // Clearing these response types keeps one test from seeing another's login, lines or
        // connect result.
        for (Class<?> cls : new Class<?>[]{RspLogin.class, RspRegister.class, RspMisInfo.class, RspLine.class, RspConnect.class}) {
            RspBase.clear(cls);
        }
        // Leftover cookies would carry an earlier login's session into this test.
        ApiManager.getInstance().clearCookies();
    }

    /**
     * What a request ended in: its result or its error.
     */
    protected static final class Outcome<T> {
        public T value;
        public ApiError error;
        /**
         * done is kept apart from value and error because a success may carry a null result.
         */
        boolean done;
    }

    /**
     * Makes the request and runs the main looper until its callback has answered.
     */
    protected static <T> Outcome<T> call(Consumer<ApiCallbacks.ApiCallback<T>> request) throws InterruptedException {
        final Outcome<T> outcome = new Outcome<>();
        request.accept(new ApiCallbacks.ApiCallback<T>() {
            @Override
            public void onSuccess(T result) {
                outcome.value = result;
                outcome.done = true;
            }

            @Override
            public void onError(ApiError error) {
                outcome.error = error;
                outcome.done = true;
            }
        });
        // Both callbacks set done, so the wait ends on either one; a request that never answers
        // fails in idleUntil.
        idleUntil(() -> outcome.done);
        return outcome;
    }

    protected static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of wall time; each round runs the posted main-looper tasks, then
        // sleeps 10 ms so background threads can post more.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked again after the loop, so a timeout fails with this message
        // instead of returning quietly.
        assertTrue("no answer in time", condition.getAsBoolean());
    }
}
