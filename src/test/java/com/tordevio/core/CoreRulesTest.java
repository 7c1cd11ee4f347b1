/*
 * Checks two core rules under Robolectric. HostManager is expected to read its API host from a
 * system property, add a trailing slash, and tell its listeners once when the setting changes.
 * AsyncTaskRunner is expected to run a task on a worker thread and to hand work back to the main
 * looper through runOnMainThread.
 */
package com.tordevio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivotra.shadowsocks.ClientTestApp;
import com.tordevio.core.host.HostManager;
import com.tordevio.core.utils.thread.AsyncTaskRunner;
import com.tordevio.core.utils.thread.task.AsyncRunnable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = ClientTestApp.class)
public class CoreRulesTest {

    @After
    public void clearSetting() {
        // Clears the host setting after each test so that the next test starts from the default
        // host.
        System.clearProperty(HostManager.HOST_PROPERTY);
    }

    @Test
    public void theApiHostIsTheSettingAndAChangeResetsTheClients() {
        System.clearProperty(HostManager.HOST_PROPERTY);
        assertEquals("https://127.0.0.1:8443/", HostManager.getInstance().getHost());
        final int[] resets = {0};
        HostManager.getInstance().addListener(() -> resets[0]++);
        System.setProperty(HostManager.HOST_PROPERTY, "https://127.0.0.1:9999");
        assertEquals("https://127.0.0.1:9999/", HostManager.getInstance().getHost());
        // A second read with an unchanged setting must not reset again. The count stays at 1, the
        // one reset coming from the changed setting read just before.
        HostManager.getInstance().getHost();
        assertEquals(1, resets[0]);
    }

    @Test
    public void aTaskRunsOffTheMainThreadAndHandsItsResultBack() throws Exception {
        final AtomicReference<Thread> worker = new AtomicReference<>();
        final AtomicReference<Thread> delivered = new AtomicReference<>();
        final CountDownLatch ran = new CountDownLatch(1);
        AsyncTaskRunner.execute(new AsyncRunnable() {
            @Override
            public void run() {
                worker.set(Thread.currentThread());
                AsyncTaskRunner.runOnMainThread(() -> delivered.set(Thread.currentThread()));
                ran.countDown();
            }

            @Override
            public String getName() {
                return "named-task";
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // Robolectric runs what a worker posts to the main looper only when the test idles it, so
        // without this call delivered would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(Looper.getMainLooper().getThread(), worker.get());
        assertSame(Looper.getMainLooper().getThread(), delivered.get());
    }
}
