/*
 * Shows an About screen built from a preference XML. It lists app name and version, feedback,
 * bug-report and translation emails, a privacy policy link, a developer page and an optional PRO
 * store listing. The activity copies the options passed as intent extras into the arguments of a
 * preference fragment and places that fragment in the content frame. The fragment reads those
 * arguments when it builds its preferences, binds icons and click handling to each entry, and
 * removes entries the options switch off. Clicks are dispatched by preference key, and the tag of
 * the translation dialog is saved with instance state so the dialog can be dismissed after
 * recreation.
 */
package com.valvanix.dac_core.ui_v4;

import compat.PackageInfoCompat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;
import android.view.View;

import com.valvanix.dac_core.AppResources;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.ui.dialog.DialogHandle;
import com.valvanix.dac_core.util.AppUtils;
import com.valvanix.dac_core.util.ResourceUtils;
import com.valvanix.dac_core.util.ToastUtils;

public class AboutV4Activity extends BaseV4Activity {

    private static final String TAG = AboutV4Activity.class.getName();

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate, savedInstanceState: " + savedInstanceState);
        super.onCreate(savedInstanceState);
        // Any exception while inflating or attaching the fragment is passed to handleError, which
        // reports it through the base activity rather than letting onCreate throw.
        try {
            setContentView(AppResources.layout.activity_about);
            AboutFragment content = new AboutFragment();

            if (getIntent() != null) {
                Intent data = getIntent();
                Bundle args = new Bundle();
                // Extras are copied under the same keys the fragment reads. Missing booleans fall
                // back to lightTheme false and a shown privacy entry. This matches
                // startAboutActivity, which adds the privacy extra only when it is false.
                args.putString("aboutv4activity_flavorname", data.getStringExtra("aboutv4activity_flavorname"));
                args.putString("aboutv4activity_proversionid", data.getStringExtra("aboutv4activity_proversionid"));
                args.putBoolean("aboutv4activity_lightTheme", data.getBooleanExtra("aboutv4activity_lightTheme", false));
                args.putBoolean("aboutv4activity_show_privacy_policy", data.getBooleanExtra("aboutv4activity_show_privacy_policy", true));
                content.setArguments(args);
            }

            // replace swaps out any fragment already in the frame. The fragment is a public static
            // nested class, so the fragment manager can recreate it from its arguments.
            getSupportFragmentManager().beginTransaction().replace(AppResources.id.about_content_frame, content).commit();
        } catch (Exception ex) {
            handleError(ex);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Preference fragment that serves as the click listener for every entry it binds. App name,
     * version, options and the last dialog tag are held in fields set in onCreatePreferences and
     * onPreferenceClick.
     */
    public static class AboutFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
        private static final String TAG = AboutV4Activity.TAG + "_AboutFragment";
        private boolean lightTheme;
        private boolean showPrivacyPolicy;

        /**
         * appName and appVersion come from the package info and are reused in every email subject.
         * lastDialogTag holds the tag of the translation dialog.
         */
        private String appName, appVersion, lastDialogTag;

        private String flavorName, proVersionId;


        /**
         * Result target handed to the translation dialog. Only RESULT_OK opens an email, with a
         * subject such as "MyApp 1.2#12 Translate". Every other code is ignored.
         */
        private final ResultReceiver receiver = new ResultReceiver(null) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (!AppUtils.sendEmail(getActivity(),
                                getString(AppResources.string.intent_send_email_via),
                                getString(AppResources.string.email_support_valvanix),
                                appName + " " + appVersion + " Translate", "")) {
                            // Whenever sendEmail reports failure, here and in the click handlers,
                            // a warning dialog is shown instead.
                            getBaseActivity().showWarning(AppResources.string.warn_app_for_intent_not_found);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        private void bindPreference(Preference preference, int iconResId) {
            bindPreferenceWithVisibility(preference, iconResId, true);
        }

        /**
         * Every bound entry gets this fragment as its click listener, and its icon is set only for
         * a positive resource id. An entry marked not visible is removed from the screen with key
         * "pref_about".
         */
        private void bindPreferenceWithVisibility(Preference preference, int iconResId, boolean visible) {
            preference.setOnPreferenceClickListener(this);
            if (iconResId > 0) {
                preference.setIcon(iconResId);
            }
            if (!visible) {
                PreferenceScreen ps = (PreferenceScreen) findPreference("pref_about");
                ps.removePreference(preference);
            }
        }

        private void bindPreferenceByKey(String preferenceKey, int iconResId) {
            bindPreferenceByKeyWithVisibility(preferenceKey, iconResId, true);
        }

        /**
         * The key must exist in the inflated XML, since the looked-up preference is used without a
         * null check.
         */
        private void bindPreferenceByKeyWithVisibility(String preferenceKey, int iconResId, boolean visible) {
            final Preference preference = findPreference(preferenceKey);
            bindPreferenceWithVisibility(preference, iconResId, visible);
        }

        /**
         * The cast relies on the host being a BaseV4Activity, which AboutV4Activity is.
         */
        private BaseV4Activity getBaseActivity() {
            return (BaseV4Activity) getActivity();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Logger.debug(AboutFragment.TAG, "onCreatePreferences, savedInstanceState:" + savedInstanceState);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Logger.debug(AboutFragment.TAG, "onCreatePreferences, bundle:" + savedInstanceState + ", s:" + rootKey);
            // The preferences must be inflated before any findPreference call below.
            addPreferencesFromResource(AppResources.xml.pref_about);

            // Fields are reset before the arguments are read. A fragment without arguments
            // therefore gets no flavor, no PRO id, the white icon variants and a visible privacy
            // entry.
            flavorName = null;
            proVersionId = null;
            lightTheme = false;//default value
            showPrivacyPolicy = true;
            if (getArguments() != null) {//obtain extra arguments
                flavorName = getArguments().getString("aboutv4activity_flavorname", null);
                proVersionId = getArguments().getString("aboutv4activity_proversionid", null);
                lightTheme = getArguments().getBoolean("aboutv4activity_lightTheme", false);
                showPrivacyPolicy = getArguments().getBoolean("aboutv4activity_show_privacy_policy", true);
            }

            final Activity activity = getActivity();
            try {
                // Flag 0 asks only for basic package info, which includes the label resource and
                // the version fields used here.
                PackageInfo info = PackageInfoCompat.getPackageInfo(activity.getPackageManager(), activity.getPackageName(), 0);
                appName = activity.getString(info.applicationInfo.labelRes);

                // For example, versionName "1.2" with versionCode 12 gives "1.2#12".
                appVersion = info.versionName + "#" + info.versionCode;

                Preference p = findPreference("pref_about_app_name");
                p.setTitle(appName);

                p = findPreference("pref_about_version");
                p.setSummary(appVersion);

                //set icon for pref_about_version
                bindPreference(p, lightTheme ? AppResources.drawable.ic_info_outline_24 : AppResources.drawable.ic_info_outline_24_white);
            } catch (PackageManager.NameNotFoundException ex) {
                // When the package can't be found, the name and version entries keep their XML
                // values, the version entry gets no icon or listener, and the error is only
                // logged.
                Logger.error(TAG, ex);
            }

            // lightTheme selects the plain icons; otherwise the white variants are used.
            bindPreferenceByKey("pref_about_feedback", lightTheme ? AppResources.drawable.ic_mail_outline_24 : AppResources.drawable.ic_mail_outline_24_white);
            bindPreferenceByKey("pref_about_report_bug", lightTheme ? AppResources.drawable.ic_report_problem_24 : AppResources.drawable.ic_report_problem_24_white);
            bindPreferenceByKey("pref_about_translate", lightTheme ? AppResources.drawable.ic_translate_24 : AppResources.drawable.ic_translate_24_white);
            bindPreferenceByKey("pref_about_more_apps", lightTheme ? AppResources.drawable.ic_shop_24 : AppResources.drawable.ic_shop_24_white);
            bindPreferenceByKeyWithVisibility("pref_privacy_policy", lightTheme ? AppResources.drawable.ic_lock_24 : AppResources.drawable.ic_lock_24_white, showPrivacyPolicy);
            // The PRO entry stays only when a non-empty PRO product id was passed.
            bindPreferenceByKeyWithVisibility("pref_about_get_pro_version", lightTheme ? AppResources.drawable.ic_shop_24 : AppResources.drawable.ic_shop_24_white,
                    ResourceUtils.hasText(proVersionId));
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            Logger.debug(TAG, "onViewCreated, savedInstanceState:" + savedInstanceState);
            super.onViewCreated(view, savedInstanceState);

            if (savedInstanceState != null) {
                //restore the tag of the dialog shown before, and dismiss that dialog
                lastDialogTag = savedInstanceState.getString("aboutv4activity_last_showed_dialog_tag");
                Logger.debug(TAG, "onViewCreated, _lastShowedDialogTag:" + lastDialogTag);
                if (ResourceUtils.hasText(lastDialogTag)) {
                    // The lookup goes through getFragmentManager(), and the cast needs the found
                    // fragment to implement DialogHandle. lastDialogTag keeps its value, so it is
                    // saved again on the next onSaveInstanceState.
                    Fragment f = getFragmentManager().findFragmentByTag(lastDialogTag);
                    if (f != null) {
                        Logger.debug(TAG, "onViewCreated, destroying dialog: " + lastDialogTag);
                        ((DialogHandle) f).dismiss();
                    }
                }
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference != null) {
                // Each handled key returns true to mark the click as consumed. Unknown keys fall
                // through to false.
                switch (preference.getKey()) {//Switch on KEY!!!
                    case "pref_about_feedback":
                        if (!AppUtils.sendEmail(getActivity(),
                                getString(AppResources.string.intent_send_email_via),
                                getString(AppResources.string.email_support_valvanix),
                                appName + " " + appVersion + " Feedback", "")) {
                            getBaseActivity().showWarning(AppResources.string.warn_app_for_intent_not_found);
                        }
                        return true;

                    case "pref_privacy_policy":
                        AppUtils.openUrl(getActivity(), getString(AppResources.string.privacy_policy_url));
                        return true;

                    case "pref_about_report_bug":
                        // Bug-report body: a request text, the device info, then "App version:
                        // 1.2#12(flavor)", with the flavor part only when one was passed, and a
                        // dashed separator. 400 is only the initial capacity.
                        StringBuilder sb = new StringBuilder(400);
                        sb.append("If this is a bug report, please add as much information about your environment as possible, including this debug info:\n\n");
                        sb.append(AppUtils.getDeviceInfo(getActivity()))
                                .append('\n');
                        sb.append("App version: ")
                                .append(appVersion);
                        if (ResourceUtils.hasText(flavorName)) {
                            sb.append('(').append(flavorName).append(')');
                        }

                        sb.append("\n--------------------------------\n");

                        if (!AppUtils.sendEmail(getActivity(),
                                getString(AppResources.string.intent_send_email_via),
                                getString(AppResources.string.email_support_valvanix),
                                appName + " " + appVersion + " Bug Report",
                                sb.toString())) {
                            getBaseActivity().showWarning(AppResources.string.warn_app_for_intent_not_found);
                        }

                        return true;
                    case "pref_about_more_apps":
                        // Opens the developer page for the fixed name given here. A false return
                        // leads to the same warning as the email entries.
                        if (!AppUtils.openDeveloperPage(getActivity(), "Example+Studio")) {
                            getBaseActivity().showWarning(AppResources.string.warn_app_for_intent_not_found);
                        }
                        return true;
                    case "pref_about_translate":
                        // The handle's tag is kept so onSaveInstanceState can store it and
                        // onViewCreated can dismiss the dialog after recreation. The dialog's
                        // result goes to the receiver field.
                        lastDialogTag = getBaseActivity().openDialog(getString(AppResources.string.info_help_translate), receiver).getDialogTag();
                        return true;
                    case "pref_about_get_pro_version":
                        // proVersionId is checked again before the store listing is opened;
                        // without it only a short toast appears.
                        if (ResourceUtils.hasText(proVersionId)) {
                            if (!AppUtils.openStoreListing(getActivity(), proVersionId)) {
                                getBaseActivity().showWarning(AppResources.string.warn_app_for_intent_not_found);
                            }
                        } else {
                            ToastUtils.showShortToast(getActivity(), "PRO version id not found");
                        }
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            Logger.debug(TAG, "onSaveInstanceState, outState:" + outState);
            super.onSaveInstanceState(outState);

            // Stored under the key that onViewCreated reads back. It may be null if no dialog
            // was opened.
            outState.putString("aboutv4activity_last_showed_dialog_tag", lastDialogTag);
        }

    }//ClassEnd
}
