/*
 * Application base class that publishes itself in a static field from onCreate and forwards events
 * to Firebase Analytics. Every call is gated by the subclass's isAnalyticsEnabled answer. The
 * Firebase client is fetched lazily on the first enabled event, and exceptions from that fetch or
 * from logging are caught and written as warnings instead of being thrown.
 */
package com.valvanix.analytics;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valvanix.dac_core.util.ResourceUtils;

public abstract class AnalyticsApplication extends Application {

    /**
     * Assigned in onCreate, so it stays null until the Application has been created.
     */
    public static AnalyticsApplication instance;

    private static final String TAG = AnalyticsApplication.class.getSimpleName();

    private FirebaseAnalytics analytics;

    protected abstract boolean isAnalyticsEnabled();



    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }

    //// FIREBASE

    private FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        return analytics;
    }

    public void logEvent(String event, Bundle bundle) {
        // The check runs on each call, so the subclass's answer may differ from one event to the
        // next.
        if (!isAnalyticsEnabled()) {
            return;
        }
        try {
            getAnalytics().logEvent(event, bundle);
        } catch (Exception e) {
            Log.w(TAG, "Error: " + e.getMessage(), e);
        }
    }

    //// HELPERS

    public void logItemSelected(String category, String itemId) {
        if (!isAnalyticsEnabled()) {
            return;
        }
        Bundle bundle = new Bundle();
        // The category is added only when it has text, while the item name is always put, even
        // when null. Both are then sent as a select-content event.
        if (ResourceUtils.hasText(category)) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        }
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemId);

        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

}
