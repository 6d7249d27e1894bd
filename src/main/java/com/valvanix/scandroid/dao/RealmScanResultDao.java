/*
 * Stores, finds and removes scan results in Realm through LocalStorageManager. ScanResultConverter
 * turns each stored ScanResultRealm into a ScanResultEntity before it is handed out. Each
 * synchronous method opens its own LocalStorageManager, runs one query or write, and closes the
 * manager in a finally block. Failures are logged and then rethrown. getAllAsync is different: its
 * manager stays open until Realm's change listener delivers the loaded results, and it is closed
 * there. Records are addressed by their time value, since lookup, update and delete all query the
 * "time" field.
 */
package com.valvanix.scandroid.dao;

import android.util.Log;

import com.valvanix.storage.LocalStorageManager;
import com.valvanix.dac_core.common.callback.Callback;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.scandroid.data.ScanResultEntity;

import io.realm.RealmChangeListener;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

/**
 * Package-private, so callers outside this package get it through ScanResultDaoFactory.
 */
class RealmScanResultDao implements ScanResultDao {

    private static final String TAG = RealmScanResultDao.class.getSimpleName();

    /**
     * Returns the time of the first record whose data and type both match, or -1 when none does.
     * Only that first match is read.
     */
    @Override
    public long findTime(String data, int type) {
        Log.d(TAG, "isScanResultAvailable, data: " + data + ", type: " + type);
        LocalStorageManager localStorageManager = null;
        try {
            localStorageManager = new LocalStorageManager();
            ScanResultRealm scanResultRealm = localStorageManager.where(ScanResultRealm.class)
                    .equalTo("data", data)
                    .equalTo("type", type)
                    .findFirst();
            if (scanResultRealm != null)
                return scanResultRealm.getTime();
            else return -1;
        } catch (Exception ex) {
            Logger.warn(TAG, "Error while update: " + ex.getMessage(), ex);
            throw ex;
        } finally {
            if (localStorageManager != null) {
                localStorageManager.close();
            }
        }
    }

    /**
     * Looks up the record with this time and returns a converted copy. Returns null when no record
     * has that time, because the converter maps null to null.
     */
    @Override
    public ScanResultEntity getByTime(long time) {
        LocalStorageManager localStorageManager = null;
        try {
            localStorageManager = new LocalStorageManager();
            ScanResultRealm scanResultRealm = localStorageManager.findByLongField(ScanResultRealm.class, "time", time);
            // The conversion runs inside the try, so the entity is built from the live object
            // before finally closes the manager.
            return ScanResultConverter.toScanResult(scanResultRealm);
        } catch (Exception ex) {
            Logger.warn(TAG, "Error while get: " + ex.getMessage(), ex);
            throw ex;
        } finally {
            if (localStorageManager != null) {
                localStorageManager.close();
            }
        }
    }

    /**
     * Removes every stored scan result in one call.
     */
    @Override
    public void deleteAll() {
        Log.d(TAG, "deleteAll");
        LocalStorageManager localStorageManager = null;
        try {
            localStorageManager = new LocalStorageManager();
            localStorageManager.deleteAll(ScanResultRealm.class);
        } catch (Exception ex) {
            Logger.warn(TAG, "Error while deleteAll: " + ex.getMessage(), ex);
            throw ex;
        } finally {
            if (localStorageManager != null) {
                localStorageManager.close();
            }
        }
    }

    /**
     * Starts a background query sorted by time, highest first, and reports through the callback
     * once the results have loaded. The manager is not closed in a finally block, because the
     * asynchronous results need it open until the listener runs.
     */
    @Override
    public void getAllAsync(final Callback<List<ScanResultEntity>> callback) {
        final LocalStorageManager localStorageManager;
        try {
            localStorageManager = new LocalStorageManager();

            final RealmResults<ScanResultRealm> results = localStorageManager.where(ScanResultRealm.class)
                    .findAllSortedAsync("time", Sort.DESCENDING);

            // The listener removes itself before calling back, so later changes to stored scan
            // results do not trigger another onSuccess. It then closes the manager on both the
            // success and the error path.
            results.addChangeListener(new RealmChangeListener<RealmResults<ScanResultRealm>>() {
                @Override
                public void onChange(RealmResults<ScanResultRealm> element) {
                    try {
                        // An empty result set reaches onSuccess as null, not as an empty list,
                        // because the converter returns null for it.
                        final List<ScanResultEntity> collect = ScanResultConverter.toScanResultList(element);
                        results.removeChangeListener(this);
                        callback.onSuccess(collect);
                        localStorageManager.close();
                    } catch (Exception ex) {
                        Logger.warn(TAG, "Error while getAllAsync: " + ex.getMessage(), ex);
                        localStorageManager.close();
                        callback.onError(ex);
                    }
                }
            });
        } catch (Exception ex) {
            // Errors while opening storage or starting the query go to onError instead of being
            // rethrown, unlike in the synchronous methods.
            Logger.warn(TAG, "Error while getAllAsync: " + ex.getMessage(), ex);
            callback.onError(ex);
        }
    }

    // removes the stored entry that has the result's time
    @Override
    public boolean delete(ScanResultEntity scanResult) {
        // A null entity returns false without opening storage.
        return scanResult != null && delete(scanResult.getTime());
    }

    /**
     * Deletes the record whose time equals the given value inside its own write transaction and
     * returns true. Returns false when no record has that time, so a second call with the same
     * value returns false.
     */
    public boolean delete(long aLong) {
        Log.d(TAG, "delete: " + aLong);
        LocalStorageManager localStorageManager = null;
        try {
            localStorageManager = new LocalStorageManager();
            ScanResultRealm scanResultRealm = localStorageManager.findByLongField(ScanResultRealm.class, "time", aLong);
            if (scanResultRealm != null) {
                localStorageManager.getRealm().beginTransaction();
                RealmObject.deleteFromRealm(scanResultRealm);
                localStorageManager.getRealm().commitTransaction();
                return true;
            }
            return false;
        } catch (Exception ex) {
            Logger.warn(TAG, "Error while delete: " + ex.getMessage(), ex);
            throw ex;
        } finally {
            if (localStorageManager != null) {
                localStorageManager.close();
            }
        }
    }

    /**
     * Returns all records sorted by time, highest first (for example times 30, 20, 10). An empty
     * store yields null rather than an empty list.
     */
    @Override
    public List<ScanResultEntity> getAll() {
        LocalStorageManager localStorageManager = null;
        try {
            localStorageManager = new LocalStorageManager();
            RealmResults<ScanResultRealm> realmList = localStorageManager.where(ScanResultRealm.class).findAllSorted("time", Sort.DESCENDING);
            return ScanResultConverter.toScanResultList(realmList);
        } catch (Exception ex) {
            Logger.warn(TAG, "Error while getAll: " + ex.getMessage(), ex);
            throw ex;
        } finally {
            if (localStorageManager != null) {
                localStorageManager.close();
            }
        }
    }

    /**
     * Inserts a record keyed by the entity's time, or overwrites the record that already has that
     * time. A null entity is ignored without opening storage.
     */
    @Override
    public void createOrUpdate(ScanResultEntity data) {
        Log.d(TAG, "createOrUpdate, " + data);
        if (data == null) return;

        LocalStorageManager localStorageManager = null;
        try {
            localStorageManager = new LocalStorageManager();

            // The lookup runs before the transaction begins. Creating the object and all four
            // field writes then share one transaction.
            ScanResultRealm scanResultRealm = localStorageManager.findByLongField(ScanResultRealm.class, "time", data.getTime());
            localStorageManager.getRealm().beginTransaction();
            if (scanResultRealm == null) {
                // A new object gets its time here, because ScanResultRealm has no public setter
                // for it.
                scanResultRealm = localStorageManager.createObject(ScanResultRealm.class, data.getTime(), false);
            }

            // All four fields are copied unconditionally, so a null note or info1 in the entity
            // clears the stored value. For example, updating time 5 with a null note removes its
            // old note.
            scanResultRealm.setNote(data.getNote());
            scanResultRealm.setInfo1(data.getInfo1());
            scanResultRealm.setType(data.getType());
            scanResultRealm.setData(data.getData());
            localStorageManager.getRealm().commitTransaction();
        } catch (Exception ex) {
            Logger.warn(TAG, "Error while update: " + ex.getMessage(), ex);
            throw ex;
        } finally {
            if (localStorageManager != null) {
                localStorageManager.close();
            }
        }
    }
}
