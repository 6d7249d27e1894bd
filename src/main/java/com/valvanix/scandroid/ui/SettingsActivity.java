/*
 * Shows the settings screen by inflating activity_settings and placing into its
 * settings_content_frame a preference fragment whose entries come from the preferences XML
 * resource.
 */
package com.valvanix.scandroid.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.valvanix.dac_core.ui_v4.BaseV4Activity;
import com.valvanix.scandroid.pro.R;

public class SettingsActivity extends BaseV4Activity {
    private static final String TAG = SettingsActivity.class.getName();

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // replace rather than add, so when the activity is recreated any fragment already in the
        // frame is swapped out and only one settings fragment stays.
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_content_frame, new SettingsFragment())
                .commit();
    }

    /**
     * Static nested, so the framework can recreate the fragment without an enclosing activity
     * instance.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
