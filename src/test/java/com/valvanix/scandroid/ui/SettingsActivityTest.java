/*
 * Checks the settings screen and its effect on the result screen. Opened from MainActivity's
 * navigation, the list holds four check boxes in KEYS order, all checked by default. The test then
 * stores one scan and confirms the result screen copies it. Clicking the last box turns it off,
 * and the test confirms the value is saved and copying stops.
 */
package com.valvanix.scandroid.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.valvanix.scandroid.SDApplication;
import com.valvanix.scandroid.data.ScanResultEntity;
import com.valvanix.scandroid.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The four preferences, their defaults, a change kept and honoured by the result screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The order matters, because the test matches these keys against list positions 0 to 3.
     */
    private static final String[] KEYS = {"pref_key_addtohistory", "pref_key_beep", "pref_key_vibrate", "pref_key_copy_to_clipboard"};

    /**
     * Opens the result screen for the stored scan and reports whether its data "hello" reached the
     * clipboard.
     */
    private static boolean copiesToClipboard(long time) {
        Intent show = new Intent().putExtra("sc_id", time);
        ScanResultViewActivity result = Robolectric.buildActivity(ScanResultViewActivity.class, show).setup().get();
        ClipboardManager clipboard = (ClipboardManager) result.getSystemService(Context.CLIPBOARD_SERVICE);
        boolean copied = clipboard.hasPrimaryClip() && "hello".equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Clearing the clip keeps one call's copy from making the next call look successful.
        clipboard.clearPrimaryClip();
        return copied;
    }

    @Test
    public void preferencesHaveDefaultsAndAChangeIsKeptAndHonoured() {
        MainActivity main = MainActivityTest.startLicensed();
        MainActivityTest.select(main, R.id.nav_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, MainActivityTest.lastStarted(main)).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content_frame);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        assertEquals(4, list.getCount());
        for (int i = 0; i < KEYS.length; i++) {
            CheckBoxPreference item = (CheckBoxPreference) list.getItemAtPosition(i);
            assertEquals(KEYS[i], item.getKey());
            assertTrue(item.isChecked());
        }

        SDApplication.getInstance().getDatabase().deleteAll();
        SDApplication.getInstance().getDatabase().createOrUpdate(new ScanResultEntity("hello", 64, 1000L));
        assertTrue(copiesToClipboard(1000L));

        // Clicking position 3 toggles pref_key_copy_to_clipboard from its default true to false.
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("pref_key_copy_to_clipboard", true));
        assertFalse(copiesToClipboard(1000L));
    }
}
