package com.valvanix.storage;

import android.content.Context;

import com.valvanix.dac_core.log.Logger;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.p;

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
        Realm.b(config == null ? createDefaultConfig() : config);
        inited = true;
    }

    public static boolean isInited() {
        return inited;
    }

    private static RealmConfiguration createDefaultConfig() {
        return new RealmConfiguration.Builder()
                .a()
                .build();
    }

    private static void checkInited() {
        if (!inited) {
            throw new IllegalStateException("LocalStorageManager not inited");
        }
    }


    /**
     * Always creates a new object and never looks one up. With a null key it is created without a
     * primary key. When managed is true, creation is wrapped between realm.b() and realm.c(), and
     * a failed creation cancels the transaction with realm.d().
     */
    public <S extends p> S findObject(Class<S> clz, Object primaryKeyValue, boolean managed) {
        if (managed) {
            realm.b();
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
                realm.d();
            }
            throw e;
        }

        if (managed) {
            realm.c();
        }
        return result;
    }

    public <S extends p> S findByLongField(Class<S> clz, String fieldName, long value) {
        // The query is wrapped between realm.b() and realm.c().
        realm.b();
        S result = realm.where(clz).a(fieldName, value).a();
        realm.c();
        return result;
    }

    /**
     * The query is bound to this manager's Realm and is only usable until close().
     */
    public <S extends p> RealmQuery<S> where(Class<S> clz) {
        return realm.where(clz);
    }

    /**
     * Failures while closing are logged, not thrown. When realm.a() holds, realm.d() runs before
     * the close.
     */
    public void close() {
        if (realm != null) {
            try {
                if (realm.a()) {
                    realm.d();
                }
                realm.close();
            } catch (Exception e) {
                Logger.warn(TAG, "Error while closing realm: " + e.getMessage(), e);
            }
        }
    }

    public <S extends p> void deleteAll(Class<S> clz) {
        realm.b();
        realm.delete(clz);
        realm.c();
    }

    /**
     * The returned Realm is owned by this manager and is closed by close().
     */
    public Realm getRealm() {
        return realm;
    }
}
