/*
 * Counts the app's started activities to tell foreground from background. init registers one
 * shared instance with the Application. The start and stop callbacks raise and lower the count,
 * and the listener is told only when the count rises from zero. The other lifecycle callbacks are
 * left empty.
 */
package com.quavimex.android.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is in the foreground: true while at least one of its activities is started.
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {

    private static ForegroundCallbacks instance;

    private int startedActivities = 0;

    /** Told when the app comes to the foreground: the activity that starts first. */
    public interface Listener {
        void onBecameForeground(Activity activity);
    }

    private Listener listener;

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only the first call registers the callbacks. Later calls return the same instance and ignore
     * their application argument, so the callbacks are never registered twice.
     */
    public static ForegroundCallbacks init(Application application) {
        if (instance == null) {
            instance = new ForegroundCallbacks();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * init(Application) must have run first.
     */
    public static ForegroundCallbacks get() {
        // Throws instead of returning null when init has not run.
        if (instance == null) {
            throw new IllegalStateException("ForegroundCallbacks is not initialised, call init(Application) first");
        }
        return instance;
    }

    public boolean isForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count: going from 0 to 1 fires the listener, and 1
        // to 2 does not. A listener set while the app is already in the foreground is first called
        // the next time the count rises from zero.
        if (startedActivities++ == 0 && listener != null) listener.onBecameForeground(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The count never drops below 0, so a stop with no matching start cannot leave
        // isForeground false after the next start.
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
