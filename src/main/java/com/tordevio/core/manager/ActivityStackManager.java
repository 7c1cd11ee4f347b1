/*
 * Tracks the Activities still alive in creation order, fed only by the lifecycle callbacks of an
 * Application it is registered with. A stack that was never registered stays empty. The other
 * callbacks are left empty on purpose because only creation and destruction change the stack.
 */
package com.tordevio.core.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's activities in the order they were created, through the Application's lifecycle
 * callbacks that CoreManager.init registers.
 */
public class ActivityStackManager implements Application.ActivityLifecycleCallbacks {
    private static final ActivityStackManager instance = new ActivityStackManager();
    /**
     * Holds strong references until onActivityDestroyed removes them; all access is under the
     * instance lock.
     */
    private final List<Activity> stack = new ArrayList<>();

    public static ActivityStackManager getInstance() {
        return instance;
    }

    /**
     * True when the newest living activity is of the given class.
     */
    public synchronized boolean isTopActivity(Class<?> cls) {
        // Compares the exact class with ==, so a subclass does not match. After A then B are
        // created and B is destroyed, A counts as top again.
        return !stack.isEmpty() && stack.get(stack.size() - 1).getClass() == cls;
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        stack.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        stack.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
