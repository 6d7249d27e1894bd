package com.valvanix.storage;

import android.content.Context;

import com.valvanix.dac_core.log.Logger;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.RealmQuery;

/**
 * Wrapper around Realm. <br/>
 * <br/>
 * Must be initialized using {@link #init(Context)} method before use <br/>
 */
public class LocalStorageManager {

    private static boolean inited;
    private static final String TAG = LocalStorageManager.class.getSimpleName();

    private Realm realm;

    /**
     * Throws IllegalStateException if init has not run. Each instance holds its own Realm, which
     * must be released with close().
     */
    public LocalStorageManager() {
        checkInited();

        realm = Realm.getDefaultInstance();
    }

    public static void init(Context ctx) {
        init(ctx, null);
    }

    public static void init(Context ctx, RealmConfiguration config) {
        Realm.init(ctx);
        // A null config falls back to createDefaultConfig().
        Realm.setDefaultConfiguration(config == null ? createDefaultConfig() : config);
        inited = true;
    }

    public static boolean isInited() {
        return inited;
    }

    private static RealmConfiguration createDefaultConfig() {
        return new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();
    }

    private static void checkInited() {
        if (!inited) {
            throw new IllegalStateException("LocalStorageManager not inited");
        }
    }


    /**
     * Always creates a new object and never looks one up. With a null key it is created without a
     * primary key. When managed is true, creation is wrapped in a transaction, and a failed creation
     * cancels it.
     */
    public <S extends RealmModel> S createObject(Class<S> clz, Object primaryKeyValue, boolean managed) {
        if (managed) {
            realm.beginTransaction();
        }

        S result;
        try {
            if (primaryKeyValue == null) {
                result = realm.createObject(clz);
            } else {
                result = realm.createObject(clz, primaryKeyValue);
            }
        } catch (RuntimeException e) {
            if (managed) {
                realm.cancelTransaction();
            }
            throw e;
        }

        if (managed) {
            realm.commitTransaction();
        }
        return result;
    }

    public <S extends RealmModel> S findByLongField(Class<S> clz, String fieldName, long value) {
        // The query is wrapped in a transaction.
        realm.beginTransaction();
        S result = realm.where(clz).equalTo(fieldName, value).findFirst();
        realm.commitTransaction();
        return result;
    }

    /**
     * The query is bound to this manager's Realm and is only usable until close().
     */
    public <S extends RealmModel> RealmQuery<S> where(Class<S> clz) {
        return realm.where(clz);
    }

    /**
     * Failures while closing are logged, not thrown. A transaction still open is cancelled before
     * the close.
     */
    public void close() {
        if (realm != null) {
            try {
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                realm.close();
            } catch (Exception e) {
                Logger.warn(TAG, "Error while closing realm: " + e.getMessage(), e);
            }
        }
    }

    public <S extends RealmModel> void deleteAll(Class<S> clz) {
        realm.beginTransaction();
        realm.delete(clz);
        realm.commitTransaction();
    }

    /**
     * The returned Realm is owned by this manager and is closed by close().
     */
    public Realm getRealm() {
        return realm;
    }
}
