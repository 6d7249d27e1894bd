/*
 * Drives the scan result screen under Robolectric. Each test stores a scan in the app database,
 * opens ScanResultViewActivity on it by its time key and clicks one action button. It then
 * inspects what that produced: the started intent, a dialog, a toast or a Wi-Fi configuration.
 * setUp unlocks the app through MainActivity, empties the database, removes the network and
 * registers fake browser and mail handlers, so every test starts from the same device state. The
 * helpers chain in order: start or open stores and launches, click drains earlier intents then
 * presses and idles, and chosen unwraps chooser intents.
 */
package com.valvanix.scandroid.ui;

import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract.Intents.Insert;
import android.support.v7.app.AlertDialog;

import com.valvanix.scandroid.SDApplication;
import com.valvanix.scandroid.data.ScanResultEntity;
import com.valvanix.scandroid.pro.R;
import com.valvanix.scandroid.util.WifiConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each button of the result screen, clicked on a stored scan of its kind; checked by what the app
 * hands to the system.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanResultActionsTest {

    /**
     * Robolectric's application for the current test; system services and the package manager, and
     * so their shadows, are taken from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Time key of the last stored scan. start pre-increments it, so the first scan in a test gets
     * 1001 and the next 1002, and each launch finds its own row. JUnit builds a new instance per
     * test, so the numbering restarts every test.
     */
    private long time = 1000;

    @Before
    public void setUp() {
        // Behind the licence check, as MainActivity is when a licence is allowed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main-looper work queued by MainActivity's setup before the enabled flag is
        // changed.
        idle();
        // The field is set first and propagateAppEnabled is called after it, so whatever it passes
        // on carries the enabled value.
        main.appEnabled = true;
        main.propagateAppEnabled();
        // Starts each test with no stored scans, so a lookup by time finds only rows this test
        // created.
        SDApplication.getInstance().getDatabase().deleteAll();
        // Offline: no online lookup for URL, book or geo scans.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A device with a browser, a mail app and an SMS app.
        handler("org.example.browser", Intent.ACTION_VIEW, "http", "https");
        // The sms scheme sits in the same SENDTO filter as mailto, so both the mail and SMS
        // buttons' intents resolve to this one package.
        handler("org.example.mail", Intent.ACTION_SENDTO, "mailto", "sms");
    }

    /**
     * Makes the shadow package manager report an activity of pkg that accepts action with any of
     * the given schemes. An intent resolves to it only when its action, category and scheme all
     * match the filter.
     */
    private void handler(String pkg, String action, String... schemes) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents sent through startActivity carry CATEGORY_DEFAULT, so a filter without
        // it would never match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /**
     * Runs the tasks queued on the main looper, so clicks, posted callbacks and broadcast
     * deliveries take effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores a scan with the given data, type and optional info1, then launches the result screen
     * with its time as the sc_id extra and runs it through create, start and resume. It returns
     * the controller so a test can recreate the activity; open keeps just the activity.
     */
    private ActivityController<ScanResultViewActivity> start(String data, int zbarType, String info1) {
        ScanResultEntity entity = new ScanResultEntity(data, zbarType, ++time);
        entity.setInfo1(info1);
        SDApplication.getInstance().getDatabase().createOrUpdate(entity);
        Intent intent = new Intent(app, ScanResultViewActivity.class).putExtra("sc_id", time);
        ActivityController<ScanResultViewActivity> controller = Robolectric.buildActivity(ScanResultViewActivity.class, intent).setup();
        idle();
        return controller;
    }

    private ScanResultViewActivity open(String data, int zbarType, String info1) {
        return start(data, zbarType, info1).get();
    }

    /**
     * Returns the intent the activity started in response to the click, or null when the click
     * started none, for example when it showed a dialog instead.
     */
    private Intent click(ScanResultViewActivity activity, int buttonId) {
        // Drains intents queued by the launch or by earlier clicks. getNextStartedActivity pops
        // one per call, so this empty loop ends once the queue is empty.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // only what the click starts counts
        }
        // performClick would still fire the listener of a hidden view, so visibility is asserted
        // first to keep a hidden button from passing.
        assertTrue(activity.findViewById(buttonId).isShown());
        activity.findViewById(buttonId).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Shortcut that uses type 64, the type this file gives every text-like scan; numeric barcodes
     * use type 13 through open instead.
     */
    private Intent click(String data, int buttonId) {
        return click(open(data, 64, null), buttonId);
    }

    /**
     * Checks that the click wrapped its intent in a system chooser and returns the inner intent
     * from EXTRA_INTENT for the real assertions.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * A single contact card read by several tests. Its URL, first phone, email, address,
     * organisation and notes are each expected by a different button, so editing a line here
     * changes assertions elsewhere.
     */
    private static final String VCARD = "BEGIN:VCARD\nVERSION:3.0\nFN:Jane Doe\nTEL;CELL:+111\nTEL;HOME:+222\n"
            + "TEL;WORK:+333\nTEL;FAX:+444\nEMAIL:jane@example.com\nADR;HOME:;;Main St 1;Town;;12345;Land\n"
            + "ORG:Acme\nTITLE:Boss\nURL:www.example.org\nNOTE:Met at fair\nBDAY:1990-01-01\nEND:VCARD";

    @Test
    public void shareWebSearchOpen() {
        Intent share = chosen(click("Hello world", R.id.btnShare));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Hello world", share.getStringExtra(Intent.EXTRA_TEXT));

        Intent search = click("Hello world", R.id.btnWebsearch);
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("Hello world", search.getStringExtra(SearchManager.QUERY));
        // A type-13 barcode goes through the same web search button, with its raw digits as the
        // query.
        search = click(open("4006381333931", 13, null), R.id.btnWebsearch);
        assertEquals("4006381333931", search.getStringExtra(SearchManager.QUERY));

        String[][] urls = {
                {"https://example.com/a", "https://example.com/a"},
                {"www.example.com", "http://www.example.com"},
                {"192.168.1.1", "http://192.168.1.1"},
                {"https://play.google.com/store/apps/details?id=org.example", "https://play.google.com/store/apps/details?id=org.example"},
                {VCARD, "http://www.example.org"},
                {"MECARD:N:Doe,Jane;URL:https\\://example.net;;", "https://example.net"}};
        for (String[] url : urls) {
            Intent view = click(url[0], R.id.btnOpen);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url[1], view.getDataString());
        }
    }

    @Test
    public void mailCallSms() {
        // Columns are the scanned text, expected recipient, subject and body. Formats without a
        // subject or body must still give empty strings, because a missing extra reads as null and
        // would fail the equality.
        String[][] mails = {
                {"jane@example.com", "jane@example.com", "", ""},
                {"mailto:jane@example.com?subject=Hi&body=Hello", "jane@example.com", "Hi", "Hello"},
                {"MATMSG:TO:jane@example.com;SUB:Hi;BODY:Hello;;", "jane@example.com", "Hi", "Hello"},
                {"SMTP:jane@example.com:email subject:Hi", "jane@example.com", "Hi", ""},
                {"MECARD:N:Doe,Jane;EMAIL:jane@example.com;;", "jane@example.com", "", ""},
                {VCARD, "jane@example.com", "", ""},
                {"BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20240101T180000Z\nORGANIZER;CN=Jane:MAILTO:jane@example.com\nEND:VEVENT",
                        "jane@example.com", "", ""}};
        for (String[] mail : mails) {
            Intent send = chosen(click(mail[0], R.id.btnSendMail));
            assertEquals(Intent.ACTION_SENDTO, send.getAction());
            assertEquals("mailto", send.getData().getScheme());
            assertEquals(mail[1], send.getData().getSchemeSpecificPart());
            assertEquals(mail[2], send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals(mail[3], send.getStringExtra(Intent.EXTRA_TEXT));
        }

        Intent call = click("tel:+420123456", R.id.btnCall);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+420123456", call.getDataString());
        // Of the card's several numbers, the first one, the cell line, is dialled; the plus sign
        // shows up percent-encoded as %2B in the data string.
        assertEquals("tel:%2B111", click(VCARD, R.id.btnCall).getDataString());
        assertEquals("tel:%2B555", click("MECARD:N:Doe;TEL:+555;;", R.id.btnCall).getDataString());

        Intent sms = click("smsto:+420123456:See you", R.id.btnSendSms);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The scan's smsto scheme comes out as sms, and the text after the number's colon moves
        // into the sms_body extra.
        assertEquals("sms:%2B420123456", sms.getDataString());
        assertEquals("See you", sms.getStringExtra("sms_body"));
        sms = click("MECARD:N:Doe;TEL:+555;;", R.id.btnSendSms);
        assertEquals("sms:%2B555", sms.getDataString());
        // A contact carries no message, so sms_body must be absent rather than an empty string.
        assertFalse(sms.hasExtra("sms_body"));
        assertEquals("sms:%2B111", click(VCARD, R.id.btnSendSms).getDataString());
    }

    @Test
    public void addContact() {
        // Only the address of a mailto link reaches the contact form; its query part is not
        // copied.
        Intent insert = click("mailto:jane@example.com?subject=Hi", R.id.btnAddAsContact);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
        assertEquals("vnd.android.cursor.item/contact", insert.getType());
        assertEquals("jane@example.com", insert.getStringExtra(Insert.EMAIL));
        assertEquals("+420123456", click("tel:+420123456", R.id.btnAddAsContact).getStringExtra(Insert.PHONE));

        // The MECARD name "Doe,Jane" must come out as "Doe Jane". The birthday has no field of its
        // own, so it is appended to the note on a new line.
        insert = click("MECARD:N:Doe,Jane;TEL:+555;EMAIL:jane@example.com;ADR:Main St 1, Town;NOTE:Friend;BDAY:19900101;;",
                R.id.btnAddAsContact);
        assertEquals("Doe Jane", insert.getStringExtra(Insert.NAME));
        assertEquals("+555", insert.getStringExtra(Insert.PHONE));
        assertEquals("jane@example.com", insert.getStringExtra(Insert.EMAIL));
        assertEquals("Main St 1, Town", insert.getStringExtra(Insert.POSTAL));
        assertEquals("Friend\nBirthday: 19900101", insert.getStringExtra(Insert.NOTES));

        insert = click(VCARD, R.id.btnAddAsContact);
        assertEquals("Jane Doe", insert.getStringExtra(Insert.NAME));
        assertEquals("+111", insert.getStringExtra(Insert.PHONE));
        assertEquals(12, insert.getIntExtra(Insert.PHONE_TYPE, 0)); // Phone.TYPE_MAIN
        assertEquals("+222", insert.getStringExtra(Insert.SECONDARY_PHONE));
        assertEquals(1, insert.getIntExtra(Insert.SECONDARY_PHONE_TYPE, 0)); // TYPE_HOME
        assertEquals("+333", insert.getStringExtra(Insert.TERTIARY_PHONE));
        assertEquals(3, insert.getIntExtra(Insert.TERTIARY_PHONE_TYPE, 0)); // TYPE_WORK; the fax is a fourth
        assertEquals("jane@example.com", insert.getStringExtra(Insert.EMAIL));
        // The ADR value has seven parts. Its two leading empty parts are dropped, and the rest
        // land one per line: street, town, the empty region as a blank line, postal code, country.
        assertEquals("Main St 1\nTown\n\n12345\nLand", insert.getStringExtra(Insert.POSTAL));
        assertEquals(1, insert.getIntExtra(Insert.POSTAL_TYPE, 0));
        assertEquals("Acme", insert.getStringExtra(Insert.COMPANY));
        assertEquals("Boss", insert.getStringExtra(Insert.JOB_TITLE));
        assertEquals("Met at fair\nBirthday: 1990-01-01", insert.getStringExtra(Insert.NOTES));
    }

    @Test
    public void pay() {
        // A short payment descriptor goes whole into the spayd extra under its MIME type, not into
        // the intent's data.
        String spd = "SPD*1.0*ACC:CZ5855000000001265098001*AM:480.50*CC:CZK";
        Intent pay = chosen(click(spd, R.id.btnPay));
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("application/x-shortpaymentdescriptor", pay.getType());
        assertEquals(spd, pay.getStringExtra("spayd"));
        String btc = "bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT?amount=0.1";
        // A bitcoin URI instead becomes the data of the chosen intent, unchanged.
        assertEquals(btc, chosen(click(btc, R.id.btnPay)).getDataString());
    }

    @Test
    public void bookAndProductSearches() {
        // info1 already holds book JSON, so the book info button can open its infoLink with the
        // network off.
        ScanResultViewActivity book = open("9780306406157", 13, "{\"title\":\"A book\",\"infoLink\":\"https://books.example.com/info\"}");
        assertEquals("http://www.bookfinder4u.com/IsbnSearch.aspx?isbn=9780306406157",
                click(book, R.id.btnBookSearch).getDataString());
        assertEquals("https://books.example.com/info", click(book, R.id.btnBookInfo).getDataString());
        assertEquals("https://www.amazon.com/s/field-keywords=9780306406157",
                click(book, R.id.btnProductAmazonSearch).getDataString());

        ScanResultViewActivity product = open("4006381333931", 13, null);
        assertEquals("http://www.ebay.com/sch/?_nkw=4006381333931",
                click(product, R.id.btnProductEbaySearch).getDataString());
        assertEquals("https://www.walmart.com/search/?query=4006381333931",
                click(product, R.id.btnProductWallmartSearch).getDataString());

        // New qualifiers apply to activities created afterwards, so the product screen is opened
        // again. In this locale the third store's button is hidden, and the other two searches
        // switch to regional domains.
        RuntimeEnvironment.setQualifiers("en-rGB");
        product = open("4006381333931", 13, null);
        assertFalse(product.findViewById(R.id.btnProductWallmartSearch).isShown());
        assertEquals("https://www.amazon.co.uk/s/field-keywords=4006381333931",
                click(product, R.id.btnProductAmazonSearch).getDataString());
        assertEquals("http://www.ebay.co.uk/sch/?_nkw=4006381333931",
                click(product, R.id.btnProductEbaySearch).getDataString());
        // Another locale picks yet another domain for the same auction search.
        RuntimeEnvironment.setQualifiers("de-rCH");
        assertEquals("http://www.ebay.ch/sch/?_nkw=4006381333931",
                click(open("4006381333931", 13, null), R.id.btnProductEbaySearch).getDataString());
    }

    @Test
    public void mapsWithMapsApp() {
        // With a handler registered for all three schemes under the maps package, the map buttons
        // target that package directly.
        handler("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo", "google.navigation", "google.streetview");
        ScanResultViewActivity geo = open("geo:50.087,14.421?q=Old Town", 64, null);
        Intent map = click(geo, R.id.btnShowMap);
        assertEquals("com.google.android.apps.maps", map.getPackage());
        // The coordinates are rewritten with six decimals and a zoom level is added. The query
        // label is URL-encoded inside parentheses after the point.
        assertEquals("geo:50.087000,14.421000?z=18&q=50.087000,14.421000(Old%20Town)", map.getDataString());
        assertEquals("google.navigation:q=50.087000,14.421000", click(geo, R.id.btnGetDirections).getDataString());
        assertEquals("google.streetview:cbll=50.087000,14.421000", click(geo, R.id.btnStreetView).getDataString());
    }

    @Test
    public void mapsWithoutMapsAppOffersStore() {
        // No maps handler is registered here, so the map button starts nothing and shows a dialog
        // instead.
        ActivityController<ScanResultViewActivity> controller = start("geo:50.087,14.421", 64, null);
        assertNull(click(controller.get(), R.id.btnShowMap));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Recreated, the screen drops the dialog whose answer would go to the old instance.
        ScanResultViewActivity geo = controller.recreate().get();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertNull(click(geo, R.id.btnShowMap));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the dialog opens the store page of the maps package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.maps",
                shadowOf(geo).getNextStartedActivity().getDataString());
    }

    @Test
    public void addToCalendar() {
        Intent insert = click("BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20240101T180000Z\nDTEND:20240101T230000Z\n"
                + "DESCRIPTION:New year\nLOCATION:Town hall\nORGANIZER;CN=Jane:MAILTO:jane@example.com\nEND:VEVENT\nEND:VCALENDAR",
                R.id.btnAddToCalendar);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The event goes to the calendar provider's events URI; begin and end are checked as epoch
        // milliseconds read from the UTC DTSTART and DTEND.
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Party", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1704132000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1704150000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("New year", insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Town hall", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The organizer keeps everything after the property name's semicolon, its CN parameter
        // included.
        assertEquals("CN=Jane:MAILTO:jane@example.com", insert.getStringExtra(CalendarContract.Events.ORGANIZER));
    }

    private WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private ShadowWifiManager wifi() {
        return shadowOf(wifiManager());
    }

    /**
     * Configuration of the network most recently passed to enableNetwork. The pair's first value
     * is that network id and its second the boolean passed with it.
     */
    private WifiConfiguration lastNetwork() {
        return wifi().getWifiConfiguration(wifi().getLastEnabledNetwork().first);
    }

    @Test
    public void connectToWifi() {
        // Wi-Fi is on, so the network is expected to be added and enabled straight away.
        wifiManager().setWifiEnabled(true);
        click("WIFI:T:WPA;S:Home;P:secret;;", R.id.btnConnect);
        WifiConfiguration config = lastNetwork();
        // SSID and key are stored wrapped in double quotes, the form WifiConfiguration uses for
        // text values.
        assertEquals("\"Home\"", config.SSID);
        assertEquals("\"secret\"", config.preSharedKey);
        assertTrue(wifi().getLastEnabledNetwork().second);
        assertEquals(app.getString(R.string.requesting_connection_to_network), ShadowToast.getTextOfLatestToast());

        click("WIFI:T:WEP;S:Old;P:abcde;H:true;;", R.id.btnConnect);
        config = lastNetwork();
        // WEP puts the key in the first WEP key slot and keeps key management at NONE; H:true
        // marks the SSID as hidden.
        assertEquals("\"abcde\"", config.wepKeys[0]);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(config.hiddenSSID);

        click("WIFI:T:nopass;S:Cafe;P:;;", R.id.btnConnect);
        config = lastNetwork();
        assertEquals("\"Cafe\"", config.SSID);
        // An open network also uses NONE and carries no pre-shared key; without an H field the
        // SSID is not hidden.
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(config.preSharedKey);
        assertFalse(config.hiddenSSID);
    }

    @Test
    public void connectToWifiWhenOffWaitsForEnabled() {
        wifiManager().setWifiEnabled(false);
        ScanResultViewActivity activity = open("WIFI:T:WPA;S:Home;P:secret;;", 64, null);
        click(activity, R.id.btnConnect);
        // The click switches Wi-Fi on but adds no network yet; adding waits for the state
        // broadcast.
        assertTrue(wifiManager().isWifiEnabled());
        assertTrue(wifiManager().getConfiguredNetworks().isEmpty());

        // The state-change broadcast with the enabled state; idling delivers it to the receiver
        // the click registered.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        assertEquals("\"Home\"", lastNetwork().SSID);
        assertEquals(app.getString(R.string.requesting_connection_to_network), ShadowToast.getTextOfLatestToast());
        // Once added, the receiver is gone: another broadcast adds nothing.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        assertEquals(1, wifiManager().getConfiguredNetworks().size());
    }

    @Test
    public void connectorConnectsAgainAfterSwitchingWifiOn() {
        wifiManager().setWifiEnabled(false);
        final List<Boolean> results = new ArrayList<>();
        // Built directly, without the result screen, to check the connector on its own across two
        // connect calls.
        WifiConnector connector = new WifiConnector(app, WifiConnector.SecurityType.WPA, "Home", "secret", false,
                new WifiConnector.WifiConnectCallback() {
                    @Override
                    public void onError(Throwable throwable) {
                        // Any reported error fails the test from inside the callback.
                        throw new AssertionError(throwable);
                    }

                    @Override
                    public void onSuccess(Boolean isSuccess) {
                        results.add(isSuccess);
                    }
                });
        // Wi-Fi is off, so this connect call only succeeds once the broadcast below is delivered.
        connector.connect();
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();

        // A second connect on the same connector, now with Wi-Fi already on, must report success
        // again without another broadcast.
        connector.connect();

        // One success per connect call, in call order.
        assertEquals(Arrays.asList(true, true), results);
    }

    @Test
    public void connectToWifiAddFailureShowsWarning() {
        wifiManager().setWifiEnabled(true);
        // Makes addNetwork fail, and the screen is expected to answer with a warning dialog
        // carrying this message.
        wifi().setAddNetworkFailure();
        click("WIFI:T:WPA;S:Home;P:secret;;", R.id.btnConnect);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.warning_wifi_network_add_failure),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
