/*
 * Moves scan results kept in preferences, read through PrefUtils, into Realm and then clears those
 * preference entries. A list of ids under one preference key names the entries. For each id, the
 * data, type and info1 are read and written as a ScanResultRealm created with that id, all
 * committed in a single transaction. Any failure is logged and swallowed, never thrown to the
 * caller.
 */
package com.valvanix.scandroid.dao;

import android.content.Context;

import com.valvanix.storage.LocalStorageManager;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.util.PrefUtils;
import com.valvanix.dac_core.util.ResourceUtils;

public class ScanResultMigrator {

    private static final String TAG = ScanResultMigrator.class.getSimpleName();

    private ScanResultMigrator() {
    }

    public static void migrate(Context context) {
        LocalStorageManager localStorageManager = null;
        try {
            Logger.debug(TAG, "maybe migrate data...");
            long[] scanResultIds = PrefUtils.getLongArray(context, "pref_key_scanResultList");
            Logger.debug(TAG, "Found " + (scanResultIds != null ? scanResultIds.length : 0) + " items");
            // With no stored ids, nothing is opened and the call simply returns. After a
            // successful run the id list is cleared, so repeated calls do nothing.
            if (ResourceUtils.hasValues(scanResultIds)) {
                // Storage is initialized here when it has not been yet, so the migration works
                // without earlier setup.
                if (!LocalStorageManager.isInited()) {
                    LocalStorageManager.init(context);
                }
                localStorageManager = new LocalStorageManager();


                localStorageManager.getRealm().beginTransaction();

                // Preference keys are built from the id; for example, id 42 reads sr_42_data,
                // sr_42_type and sr_42_info1.
                for (long id : scanResultIds) {

                    // load
                    String data = PrefUtils.getString(context, String.format("sr_%s_data", id));
                    int type = PrefUtils.getInt(context, String.format("sr_%s_type", id));
                    String info1 = PrefUtils.getString(context, String.format("sr_%s_info1", id));

                    // The preference id becomes the object's time, the value the DAO later uses to
                    // find the record. The note is left unset.
                    ScanResultRealm scanResultEntity = localStorageManager.getRealm().createObject(ScanResultRealm.class, id);
                    scanResultEntity.setData(data);
                    scanResultEntity.setType(type);
                    // info1 is written only when it has text, so an empty or missing entry stays
                    // unset.
                    if (ResourceUtils.hasText(info1)) {
                        scanResultEntity.setInfo1(info1);
                    }

                    Logger.debug(TAG, "migrating data of id: " + id);
                }
                // Preferences are cleared only after this commit, so an exception before it leaves
                // the old entries in place for another call.
                localStorageManager.getRealm().commitTransaction();

                // delete old data
                for (long id : scanResultIds) {
                    // Each entry is overwritten with null, or with 0 for the type, to clear it.
                    PrefUtils.putString(context, String.format("sr_%s_data", id), null);
                    PrefUtils.putInt(context, String.format("sr_%s_type", id), 0);
                    PrefUtils.putString(context, String.format("sr_%s_info1", id), null);
                }
                PrefUtils.putLongArray(context, "pref_key_scanResultList", null);
            }
        } catch (Exception ex) {
            Logger.warn(TAG, "Error while moving data to new format: " + ex.getMessage(), ex);
        } finally {
            if (localStorageManager != null) {
                localStorageManager.close();
            }
        }
    }

}
