/*
 * Drives the About screen end to end. The setup opens it from a licensed main activity's drawer,
 * using the intent that activity started, then finds the preference fragment in the content frame.
 * Each test clicks preferences by key and reads back the intent the About activity last started;
 * that intent is null when a click only shows a dialog. A mail action is expected as a chooser
 * wrapping a message to the support address, so tests that need one first register a handler for
 * that send-to address. Without a handler, a warning dialog appears instead.
 */
package com.valvanix.dac_core.ui_v4;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.widget.TextView;

import com.valvanix.scandroid.pro.R;
import com.valvanix.scandroid.ui.MainActivity;
import com.valvanix.scandroid.ui.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The About screen as the drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class AboutV4ActivityTest {
    private AboutV4Activity about;
    private AboutV4Activity.AboutFragment fragment;

    @Before
    public void openAbout() {
        MainActivity main = MainActivityTest.startLicensed();
        MainActivityTest.select(main, R.id.nav_about);
        // The About activity is built from the exact intent the drawer selection started, so it
        // starts as the drawer would start it.
        about = Robolectric.buildActivity(AboutV4Activity.class, MainActivityTest.lastStarted(main)).setup().get();
        fragment = (AboutV4Activity.AboutFragment) about.getSupportFragmentManager().findFragmentById(R.id.about_content_frame);
    }

    private Intent click(String key) {
        fragment.findPreference(key).performClick();
        // Idling the main looper runs whatever work the click posted before the last started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return MainActivityTest.lastStarted(about);
    }

    private static Uri support() {
        return Uri.fromParts("mailto", "support@valvanix.com", null);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The mail inside the chooser, after checking it goes to the support address. */
    private static Intent mail(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual mail in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(support(), mail.getData());
        return mail;
    }

    @Test
    public void showsNameAndVersionAndHidesProEntry() {
        assertEquals(about.getString(R.string.app_name), fragment.findPreference("pref_about_app_name").getTitle());
        // The pro-version entry must be absent in this build, while the privacy policy entry
        // stays.
        assertEquals("1.7.2-pro#32", fragment.findPreference("pref_about_version").getSummary());
        assertNotNull(fragment.findPreference("pref_privacy_policy"));
        assertNull(fragment.findPreference("pref_about_get_pro_version"));
    }

    @Test
    public void feedbackBugReportAndTranslateMailSupport() {
        // Registers an app for the support send-to intent. Without it, the clicks below would show
        // the warning that the last test checks.
        MainActivityTest.handles(new Intent(Intent.ACTION_SENDTO, support()));
        // Each subject is the app name, a space, the version summary and a suffix. For example,
        // the feedback subject is the app name followed by " 1.7.2-pro#32 Feedback".
        String app = about.getString(R.string.app_name) + " 1.7.2-pro#32";
        assertEquals(app + " Feedback", mail(click("pref_about_feedback")).getStringExtra(Intent.EXTRA_SUBJECT));

        Intent bug = mail(click("pref_about_report_bug"));
        assertEquals(app + " Bug Report", bug.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = bug.getStringExtra(Intent.EXTRA_TEXT);
        // The bug report body must carry the device model, the API level and the version marked as
        // pro.
        assertTrue(body, body.contains("Model: ") && body.contains("OS Api Level: 35") && body.contains("App version: 1.7.2-pro#32(pro)"));

        // Translate starts nothing at first. It shows the help-translate dialog, and only that
        // dialog's positive button sends the mail.
        assertNull(click("pref_about_translate"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(about.getString(R.string.info_help_translate), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app + " Translate", mail(MainActivityTest.lastStarted(about)).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void moreAppsAndPrivacyPolicyOpenTheirPages() {
        // Both pages are registered as handled so the clicks can start them.
        MainActivityTest.handles("http://play.google.com/store/search?q=pub:Example+Studio");
        MainActivityTest.handles(about.getString(R.string.privacy_policy_url));
        assertEquals("http://play.google.com/store/search?q=pub:Example+Studio", click("pref_about_more_apps").getDataString());
        assertEquals(about.getString(R.string.privacy_policy_url), click("pref_privacy_policy").getDataString());

        // Once a store app handles the market: search, the more-apps entry uses that URI instead
        // of the web page.
        MainActivityTest.installStore("market://search?q=pub:Example+Studio");
        assertEquals("market://search?q=pub:Example+Studio", click("pref_about_more_apps").getDataString());
    }

    @Test
    public void warnsWhenNoAppCanTakeTheMail() {
        // No handler is registered in this test, so the feedback click starts nothing and shows
        // the not-found warning.
        assertNull(click("pref_about_feedback"));
        assertEquals(about.getString(R.string.warn_app_for_intent_not_found), message(ShadowDialog.getLatestDialog()));
    }
}
