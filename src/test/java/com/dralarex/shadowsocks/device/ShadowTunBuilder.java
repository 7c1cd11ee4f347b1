/*
 * Records what establish() hands out across all builders. Each builder collects its own allowed
 * and disallowed packages. establish() copies them, together with the new tun, into static fields
 * that tests read through the accessors until reset() clears them. Every test in the process
 * shares these statics, so counts start from zero only after reset().
 */
package com.dralarex.shadowsocks.device;

import android.net.VpnService;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper that stands in for the device's tun interface: under Robolectric VpnService.Builder
 * has no system to ask for one, so establish() hands out the read end of a pipe instead, and the
 * allowed and disallowed apps are checked against the package manager, as Android does, and kept
 * for tests to look at. It is applied to every test through
 * src/test/resources/robolectric.properties. Like Android, establish() returns null when the VPN
 * has not been prepared (ShadowVpnService.setPrepareResult with an intent).
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /**
     * The write ends of the pipes handed out. They are held open so that a reader of the tun does
     * not see end of stream; the list is guarded by its own lock and closed by reset().
     */
    private static final List<ParcelFileDescriptor> otherEnds = new ArrayList<>();
    private static volatile ParcelFileDescriptor lastTun;
    private static volatile int established;
    private static volatile List<String> lastAllowed = new ArrayList<>();
    private static volatile List<String> lastDisallowed = new ArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;
    /**
     * Packages given to this builder; tests can see them only after establish() copies them.
     */
    private final List<String> allowed = new ArrayList<>();
    private final List<String> disallowed = new ArrayList<>();

    /**
     * As Android does, fails for a package that is not installed; otherwise the package is kept.
     */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so such
        // a package is never added.
        installed(packageName);
        allowed.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        installed(packageName);
        disallowed.add(packageName);
        return realBuilder;
    }

    private static void installed(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        // prepare returns an intent while the VPN still has to be prepared, and no tun is given in
        // that case.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            synchronized (otherEnds) {
                otherEnds.add(pipe[1]);
            }
            lastTun = pipe[0];
            // Copies are taken, so later calls on this builder do not change what tests see for
            // this tun.
            lastAllowed = new ArrayList<>(allowed);
            lastDisallowed = new ArrayList<>(disallowed);
            established++;
            return pipe[0];
        } catch (IOException e) {
            throw new IllegalStateException("tun stand-in: no pipe => " + e, e);
        }
    }

    /**
     * The descriptor the last establish() returned, or null.
     */
    public static ParcelFileDescriptor lastTun() {
        return lastTun;
    }

    /**
     * The allowed and disallowed packages of the last establish().
     */
    public static List<String> lastAllowed() {
        return lastAllowed;
    }

    public static List<String> lastDisallowed() {
        return lastDisallowed;
    }

    /**
     * How many tuns establish() has handed out since the last reset.
     */
    public static int established() {
        return established;
    }

    /**
     * Forgets the tuns handed out and closes their pipes' other ends. Robolectric does not run
     * the resetters of shadows named in robolectric.properties, so a test that counts calls this.
     */
    public static void reset() {
        synchronized (otherEnds) {
            // A failed close is ignored so that the remaining ends are still closed.
            for (ParcelFileDescriptor end : otherEnds) {
                try {
                    end.close();
                } catch (IOException ignored) {
                }
            }
            otherEnds.clear();
        }
        lastTun = null;
        established = 0;
        // New lists are made rather than calling clear(), so a list a test got earlier keeps its
        // contents.
        lastAllowed = new ArrayList<>();
        lastDisallowed = new ArrayList<>();
    }
}
