/*
 * Keeps one process-wide listener for activity lifecycle events. Each event is logged at debug
 * level under the class's simple name, and the most recently resumed activity is recorded. The
 * registered flag makes repeated register calls no-ops, so the callbacks are never added twice.
 * Every callback goes through Logger.debug, which throws IllegalStateException until Logger is
 * initialized, so logging setup (for example CommonsSdk.start) must run before the first lifecycle
 * event.
 */
package com.valvanix.dac_core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valvanix.dac_core.common.callback.TagProvider;
import com.valvanix.dac_core.log.Logger;

public enum ActivityTracker implements Application.ActivityLifecycleCallbacks, TagProvider {
    INSTANCE;
    
    private static final String TAG = ActivityTracker.class.getSimpleName();
    private Activity currentActivity;
    private boolean registered = false;

    public void register(Application app) {
        if(!registered) {
            app.registerActivityLifecycleCallbacks(this);
            registered = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug(this, "CREATED: " + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.debug(this, "STARTED: " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Updated only on resume, so it keeps pointing at the last resumed activity even after
        // that activity pauses or is destroyed.
        currentActivity = activity;
        Logger.debug(this, "RESUMED: " + activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.debug(this, "PAUSED: " + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.debug(this, "STOPPED: " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.debug(this, "SAVE_INSTANCE_STATE: " + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug(this, "DESTROYED: " + activity);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
