/*
 * Tests the move of scans from the old preference layout into the database. The old layout keeps a
 * ;-separated list of scan times under one key. For each time t it keeps sr_t_data, sr_t_type and
 * an optional sr_t_info1. The setup writes two such scans and empties the database. The tests
 * cover a full move, a move that fails because a time is already stored, and the storage manager
 * staying usable after it refuses a duplicate key.
 */
package com.valvanix.scandroid.dao;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valvanix.scandroid.SDApplication;
import com.valvanix.scandroid.data.ScanResultEntity;
import com.valvanix.storage.LocalStorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Scans kept in the old preferences move into the store at start. */
@RunWith(RobolectricTestRunner.class)
public class ScanResultMigratorTest {
    private SDApplication app;
    private SharedPreferences prefs;

    @Before
    public void oldPreferences() {
        app = SDApplication.getInstance();
        // Emptied first so each test starts without rows left by another.
        app.getDatabase().deleteAll();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the keys exist before migrate reads them.
        prefs.edit().putString("pref_key_scanResultList", "5;7")
                .putString("sr_5_data", "http://example.org").putInt("sr_5_type", 64).putString("sr_5_info1", "Example")
                .putString("sr_7_data", "4006381333931").putInt("sr_7_type", 13)
                .commit();
    }

    @Test
    public void movesOldScansIntoTheStoreAndClearsTheKeys() {
        ScanResultMigrator.migrate(app);

        // Each scan is stored under its old time and read back with getByTime.
        ScanResultEntity url = app.getDatabase().getByTime(5);
        assertEquals("http://example.org", url.getData());
        assertEquals(64, url.getType());
        assertEquals("Example", url.getInfo1());
        ScanResultEntity ean = app.getDatabase().getByTime(7);
        assertEquals("4006381333931", ean.getData());
        assertEquals(13, ean.getType());
        // Scan 7 had no info1 key, which arrives as null.
        assertNull(ean.getInfo1());
        for (String key : new String[]{"pref_key_scanResultList", "sr_5_data", "sr_5_info1", "sr_7_data"}) {
            assertFalse(key, prefs.contains(key));
        }
        // The type key reads 0, not the default -1. It is left in place holding 0 rather than
        // removed.
        assertEquals(0, prefs.getInt("sr_5_type", -1));

        // Repeating the call finds no list and leaves the stored row as it was.
        ScanResultMigrator.migrate(app); // nothing left to move
        assertEquals("http://example.org", app.getDatabase().getByTime(5).getData());
    }

    @Test
    public void aFailedMoveKeepsTheOldKeys() {
        // A row already stored at time 7 makes the move fail.
        app.getDatabase().createOrUpdate(new ScanResultEntity("taken", 1, 7));
        ScanResultMigrator.migrate(app);
        // After the failure, the list and per-scan keys stay, and the existing row is not
        // overwritten.
        assertTrue(prefs.contains("pref_key_scanResultList"));
        assertEquals("4006381333931", prefs.getString("sr_7_data", null));
        assertEquals("taken", app.getDatabase().getByTime(7).getData());
    }

    @Test
    public void aRefusedCreationEndsItsTransaction() {
        LocalStorageManager storage = new LocalStorageManager();
        try {
            storage.createObject(ScanResultRealm.class, 9L, true);
            try {
                storage.createObject(ScanResultRealm.class, 9L, true);
                fail("a stored key was created again");
            } catch (IllegalArgumentException expected) {
                // the key is taken
            }
            // The store must still answer a query after the refused creation, and the first object
            // must be present.
            assertNotNull(storage.findByLongField(ScanResultRealm.class, "time", 9L));
        } finally {
            // Closed in finally so the store is released even when an assertion fails.
            storage.close();
        }
    }
}
