/*
 * Tests MainActivity's start under the licence check and its navigation drawer, and provides
 * public static helpers that other UI tests can reuse. Under Robolectric the check ends refused,
 * so a plain start shows the unlicensed dialog with the toolbar and drawer invisible.
 * startLicensed then sets appEnabled and calls propagateAppEnabled to continue as an allowed start
 * would. Other licence outcomes are reached by building MainActivity's private LicenseCallback
 * through reflection and calling it directly. The tests read started intents, dialogs and toasts
 * back through Robolectric shadows, and teach the package-manager shadow which apps can resolve a
 * store link.
 */
package com.valvanix.scandroid.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.valvanix.scandroid.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and licence gate, and the drawer, through the manifest's start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same package's web listing and market link; which one Buy or rate opens depends on
     * whether the store package is installed.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.valvanix.scandroid.pro";
    private static final String MARKET = "market://details?id=com.valvanix.scandroid.pro";

    /** MainActivity after the refused check, continued as a licensed start continues. */
    public static MainActivity startLicensed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the start and its refused check run before appEnabled is overridden.
        idle();
        activity.appEnabled = true;
        activity.propagateAppEnabled();
        lastStarted(activity); // drops the scanner's camera permission request
        return activity;
    }

    /** The latest activity started from the given one, null if none. */
    public static Intent lastStarted(android.app.Activity activity) {
        Intent last = null;
        // Drains the shadow's queue of started intents and keeps the last one, so a later call
        // sees only newer starts.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes an app able to take an ACTION_VIEW of the url. */
    public static void handles(String url) {
        handles(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void handles(Intent intent) {
        // A made-up viewer activity; once registered, resolving the intent finds exactly this one
        // activity.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.viewer";
        info.activityInfo.name = "org.example.viewer.Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "org.example.viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Installs a store app that opens market:// links. */
    public static void installStore(String url) {
        // Marks the store package as installed and lets it resolve url; the tests expect the
        // market link once this package is present.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        handles(url);
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        // android.R.id.message is the TextView that shows an AlertDialog's message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The callback as MainActivity hands it to the licence checker. */
    static LicenseCheckerCallback callbackOf(MainActivity activity) throws Exception {
        // LicenseCallback is an inner class, so its constructor takes the enclosing MainActivity
        // as its only argument.
        Constructor<?> c = Class.forName(MainActivity.class.getName() + "$LicenseCallback").getDeclaredConstructor(MainActivity.class);
        // Allows a constructor that is not public to be called.
        c.setAccessible(true);
        return (LicenseCheckerCallback) c.newInstance(activity);
    }

    @Test
    public void refusedLicenceHidesToolbarShowsDialogAndQuitFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // Both stay invisible while the licence is refused.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.drawer_layout).getVisibility());
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.unlicensed_dialog_body), message(dialog));
        // The negative button quits, which finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buyOpensStoreListingOnWebOrInStoreApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // With no store app, only the web listing resolves, so Buy opens STORE.
        handles(STORE);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(STORE, lastStarted(activity).getDataString());

        installStore(MARKET);
        // A new activity is built so that its dialog is the latest one, and its Buy now opens the
        // market link.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MARKET, lastStarted(activity).getDataString());
    }

    @Test
    public void retryRunsTheCheckAgain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Calls the callback as the checker would with this reason code, which leads to the retry
        // dialog instead of the buy dialog.
        callbackOf(activity).dontAllow(291);
        idle();
        AlertDialog retry = latestDialog();
        assertEquals(activity.getString(R.string.unlicensed_dialog_retry_body), message(retry));

        // Retry runs the check again; it is refused again here and shows a new buy dialog, and the
        // activity stays open.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog again = latestDialog();
        assertNotSame(retry, again);
        assertTrue(again.isShowing());
        assertEquals(activity.getString(R.string.buy_button), again.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void applicationErrorShowsMessageAndClosesOnAnswer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The message shows the code followed by its name in parentheses, as the assertion below
        // spells out.
        callbackOf(activity).applicationError(3);
        idle();
        AlertDialog dialog = latestDialog();
        assertEquals("Application Error during licence check: 3(NOT_MARKET_MANAGED)", message(dialog));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        // Answering the error dialog finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Selects a drawer item by its id, then idles so fragment changes and activity starts
     * complete.
     */
    public static void select(MainActivity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(id));
        idle();
    }

    static Object current(MainActivity activity) {
        // The fragment now in the container, or null if none has been added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void drawerShowsEachScreen() {
        MainActivity activity = startLicensed();
        // A licensed start shows the scanner first.
        assertTrue(current(activity) instanceof ScanFragment);
        select(activity, R.id.nav_history);
        assertTrue(current(activity) instanceof HistoryFragment);
        select(activity, R.id.nav_scanner);
        assertTrue(current(activity) instanceof ScanFragment);

        select(activity, R.id.nav_settings);
        // Settings, about and help start separate activities instead of swapping fragments, so
        // each is checked through the last started intent.
        assertEquals(SettingsActivity.class.getName(), lastStarted(activity).getComponent().getClassName());
        select(activity, R.id.nav_about);
        Intent about = lastStarted(activity);
        assertEquals("com.valvanix.dac_core.ui_v4.AboutV4Activity", about.getComponent().getClassName());
        select(activity, R.id.nav_help);
        Intent help = lastStarted(activity);
        // Builds HelpActivity from the started intent and checks that it shows the help_text
        // string.
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(helpActivity.getString(R.string.help_text), ((TextView) helpActivity.findViewById(R.id.txt_help)).getText().toString());
    }

    @Test
    public void rateOpensStoreListingOrSaysNoApp() {
        MainActivity activity = startLicensed();
        select(activity, R.id.nav_rate);
        // With no app that can resolve the rating link, nothing starts and a toast says so.
        assertNull(lastStarted(activity));
        assertEquals(activity.getString(R.string.warn_app_for_intent_not_found), ShadowToast.getTextOfLatestToast());

        installStore(MARKET);
        select(activity, R.id.nav_rate);
        // After installStore the market link resolves and rate opens it.
        assertEquals(MARKET, lastStarted(activity).getDataString());
    }
}
