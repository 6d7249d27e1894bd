/*
 * Android application class that stores itself as the static instance in onCreate. On creation it
 * also starts the shared CommonsSdk with the debug flag, applies preference defaults and sets up
 * Crashlytics. It then registers LogEventForwarder on the logger and runs ScanResultMigrator. The
 * scan-result DAO is built lazily on the first getDatabase call, and onTerminate clears the SDK.
 */
package com.valvanix.scandroid;

import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.valvanix.analytics.AnalyticsApplication;
import com.valvanix.storage.LocalStorageManager;
import com.valvanix.dac_core.CommonsSdk;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.util.PrefUtils;
import com.valvanix.scandroid.util.LogEventForwarder;
import com.valvanix.scandroid.dao.ScanResultDao;
import com.valvanix.scandroid.dao.ScanResultDaoFactory;
import com.valvanix.scandroid.dao.ScanResultMigrator;
import com.valvanix.scandroid.pro.R;

import io.fabric.sdk.android.Fabric;

/**
 * Application entry point; the last created instance is reachable through getInstance().
 */
public class SDApplication extends AnalyticsApplication {

    private static SDApplication instance;
    private ScanResultDao database;
    private CommonsSdk core;

    @Override
    protected boolean isAnalyticsEnabled() {
        return true;
    }

    public static SDApplication getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent first calls build only one DAO; local storage is initialized
     * first because the factory is only called after that check.
     */
    public synchronized ScanResultDao getDatabase() {
        if (database == null) {
            if (!LocalStorageManager.isInited()) {
                LocalStorageManager.init(getApplicationContext());
            }

            database = ScanResultDaoFactory.create();
        }
        return database;
    }

    /**
     * A null category is left out of the bundle, while the item name is always put.
     */
    public void logSelectContent(String itemCategory, String itemName, String contentType) {
        Bundle params = new Bundle();
        if (itemCategory != null) params.putString("item_category", itemCategory);
        params.putString("item_name", itemName);
        params.putString("content", itemName);
        logEvent("select_content", params);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate, so getInstance returns null until this point is reached.
        instance = this;

        final Context ctx = getApplicationContext();
        core = CommonsSdk.INSTANCE;
        core.start(ctx, ContactLabels.DEBUG, false);
        Logger.info("ScanDroid App", "-------------------- create --------------------\n" + "Version: 1.7.2-pro#32\n");

        PrefUtils.setDefaults(ctx, R.xml.preferences);

        Fabric.with(this, new Crashlytics());
        Logger.INSTANCE.getRepository().addInterceptor(new LogEventForwarder());
        // Runs last, once the SDK, preference defaults, crash reporting and the log interceptor
        // are in place.
        ScanResultMigrator.migrate(ctx);
    }

    @Override
    public void onTerminate() {
        // Null check covers the case where onCreate never reached the SDK assignment.
        if (core != null) {
            core.clear();
        }
        super.onTerminate();
    }
}
