/*
 * Shows one stored scan result and offers the actions that fit its type. onCreate binds every view
 * and button, loads the entity by the long "sc_id" extra through getByTime and passes it to
 * showEntity. showEntity fills the header and lets applyResultType pick the visible buttons. When
 * the entity is actionable, has no stored info and the network is up, it starts a background
 * lookup (reverse geocoding, book data or page title), and the result comes back on the main
 * thread to saveResultText, which stores it in info1, persists it when history is on and redraws
 * the extra section. Every button tap arrives in onClick, which rechecks the result type and
 * builds the matching intent. _scanResult and _isModelChanged are shared by all these paths, and
 * onBackPressed hands the changed flag and the id back to the caller.
 */
package com.valvanix.scandroid.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.app.SearchManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.valvanix.dac_core.common.callback.Callback;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.ui.dialog.DialogHandle;
import com.valvanix.dac_core.ui_v4.BaseV4Activity;
import com.valvanix.dac_core.ui_v4.dialog.MessageDialog;
import com.valvanix.dac_core.util.AppUtils;
import com.valvanix.dac_core.util.GeoUtils;
import com.valvanix.dac_core.util.HtmlUtils;
import com.valvanix.dac_core.util.PrefUtils;
import com.valvanix.dac_core.util.EmptyCheck;
import com.valvanix.dac_core.util.ResourceUtils;
import com.valvanix.scandroid.ContactLabels;
import com.valvanix.scandroid.SDApplication;
import com.valvanix.scandroid.ScanResultParser;
import com.valvanix.scandroid.SearchUrls;
import com.valvanix.scandroid.data.GABookItems;
import com.valvanix.scandroid.data.ResultType;
import com.valvanix.scandroid.data.ScanResultEntity;
import com.valvanix.scandroid.pro.R;
import com.valvanix.scandroid.network.BookInfoSource;
import com.valvanix.scandroid.network.BookInfoSourceImpl;
import com.valvanix.scandroid.util.WifiConnector;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Detail screen for a single scan result. It is also the click listener for all eighteen action
 * buttons: onCreate registers each one with this activity through findAndBindView, so every tap
 * lands in onClick and is dispatched by view id.
 */
public class ScanResultViewActivity extends BaseV4Activity implements View.OnClickListener {

    /**
     * Used as the log tag throughout and returned by getTag.
     */
    private static final String TAG = ScanResultViewActivity.class.getSimpleName();

    /**
     * Action buttons. applyResultType shows or hides each one from the result type, and
     * showExtraInfo toggles bookInfoButton again once stored book data has been parsed.
     */
    private Button shareButton;
    private Button webSearchButton;
    private Button openButton;
    private Button sendMailButton;
    private Button addAsContactButton;
    private Button payButton;
    private Button showMapButton;
    private Button getDirectionsButton;
    private Button callButton;
    private Button sendSmsButton;
    private Button connectButton;
    private Button streetViewButton;
    private Button addToCalendarButton;
    private Button bookSearchButton;
    private Button bookInfoButton;
    private Button productAmazonSearchButton;
    private Button productEbaySearchButton;
    private Button productWalmartSearchButton;

    /**
     * Header views. showEntity fills them once per entity, and they are not changed afterwards.
     */
    private ImageView typeImage;
    private TextView formatText;
    private TextView typeText;
    private TextView timeText;
    private TextView dataText;

    /**
     * Secondary section that shows info1, the text fetched for the result. data2Divider is shown
     * whenever info1 has text, but data2Text itself is used only for non-book types.
     */
    private TextView data2Text;
    private View data2Divider;
    /**
     * Notes section. updateNotes is the only method that shows, hides or fills it.
     */
    private TextView data3Text;
    private View data3Divider;
    /**
     * Container for the parsed book fields. It is visible only for BOOK results whose info1 parses
     * into a volume.
     */
    private View bookInfoView;

    /**
     * Created lazily by bookService(). Read it through that method, never directly, because the
     * field stays null until the first lookup.
     */
    private BookInfoSource _bookService;
    /**
     * The entity being shown. showEntity assigns it. It stays null when loading fails, and onClick
     * and the notes menu then do nothing.
     */
    private ScanResultEntity _scanResult;
    /**
     * Tag of the "maps app missing" dialog. openMap is the only place that sets it. It is saved
     * with the instance state so that onCreate can find and dismiss that dialog after the activity
     * is recreated.
     */
    private String _lastShowedDialogTag;
    /**
     * Cached from Geocoder.isPresent in onCreate. When it is false, GEO results skip the address
     * lookup entirely.
     */
    private boolean geocoderPresent;
    /**
     * Becomes true when saveResultText stores a different info1 or when a note is saved. It
     * survives recreation through the saved bundle and is returned to the caller as
     * "is_entity_changed" on back press.
     */
    private boolean _isModelChanged;

    /**
     * Puts a phone number into the contact-insert intent slot chosen by index: 1 is the primary
     * phone, 2 the secondary and 3 the tertiary, each with its type. Any other index matches no
     * case and adds nothing, so a fourth number, such as a fax after main, home and work numbers,
     * is dropped silently.
     */
    private static void putPhoneExtra(Intent intent, String value, int type, int index) {
        switch (index) {
            case 1:
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, value);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, type);
                break;
            case 2:
                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, value);
                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, type);
                break;
            case 3:
                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, value);
                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, type);
                break;
        }
    }

    /**
     * Opens the given geo or navigation URI, restricted to the maps app package. If nothing on the
     * device can handle that intent, it asks with a yes/no dialog whether to open the store
     * listing for that package.
     */
    private void openMap(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.google.android.apps.maps");
        // Without a package manager the intent cannot be resolved, so the request only logs a
        // warning and nothing opens.
        if (getPackageManager() != null) {
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                // The dialog is shown only while the activity is not paused. A tap made while
                // paused therefore does nothing visible.
                if (!isPaused()) {
                    // The returned tag is kept so that onCreate can dismiss this dialog if the
                    // activity is recreated while it is still showing.
                    _lastShowedDialogTag = MessageDialog
                            .showYesNoUntitled(
                                    getSupportFragmentManager(),
                                    getString(R.string.info_no_activity_to_handle_intent,
                                            getString(R.string.google_maps)),
                                    new ResultReceiver(null) {
                                        @Override
                                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                                            // Only the positive button acts: it opens the store
                                            // listing for the maps package. Any other result
                                            // closes the dialog and does nothing.
                                            if (resultCode == Dialog.BUTTON_POSITIVE) {
                                                //Open gmaps in playstore
                                                AppUtils.openStoreListing(ScanResultViewActivity.this,
                                                        "com.google.android.apps.maps");
                                            }
                                        }
                                    }).getDialogTag();
                }
            }
        } else {
            Logger.warn(this, "Unable to obtain packageManager");
        }
    }

    /**
     * Numeric overload. A null value stays null instead of becoming "null", so the pair is hidden
     * rather than showing that word.
     */
    private static void setPairText(View view, int textViewId, int pairedViewId, Double value) {
        setPairText(view, textViewId, pairedViewId, value == null ? null : value.toString());
    }

    private static void setPairText(View view, int textViewId, int pairedViewId, Integer value) {
        setPairText(view, textViewId, pairedViewId, value == null ? null : value.toString());
    }

    /**
     * Shows or hides a text view together with its paired view. When the text view is not found,
     * nothing is changed. An empty value hides both views and clears the text, so a value from an
     * earlier entity cannot reappear later.
     */
    private static void setPairText(View view, int textViewId, int pairedViewId, String value) {
        TextView text = view.findViewById(textViewId);
        TextView pairedView = view.findViewById(pairedViewId);
        if (text != null) {
            if (EmptyCheck.isEmpty(value)) {
                text.setVisibility(View.GONE);
                // The paired view is used without a null check, so both ids must exist inside the
                // given view whenever the text view does.
                pairedView.setVisibility(View.GONE);
                text.setText("");
            } else {
                text.setVisibility(View.VISIBLE);
                pairedView.setVisibility(View.VISIBLE);
                text.setText(value);
            }
        }
    }

    /**
     * List overload. It joins the items with a comma and a space, so ["A", "B"] becomes "A, B". A
     * null list passes null on and hides the pair.
     */
    private static void setPairText(View view, int textViewId, int pairedViewId, List<String> value) {
        String text = value == null ? null : TextUtils.join(", ", value);
        setPairText(view, textViewId, pairedViewId, text);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden button also gives up its space in the layout.
     */
    private static void setButtonVisible(Button button, boolean visible) {
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns the result type into the set of visible action buttons. The eighteen flags are locals
     * without initial values and every branch assigns all of them, so the compiler's
     * definite-assignment check rejects any branch that forgets one. For example, PHONE ends up
     * showing only share, add-as-contact and call.
     */
    private void applyResultType(ResultType type) {
        boolean bShare;
        boolean bWebSearch;
        boolean bOpen;
        boolean bSendMail;
        boolean bAddAsContact;
        boolean bPay;
        boolean bShowMap;
        boolean bDirections;
        boolean bStreetView;
        boolean bPhoneCall;
        boolean bSendSms;
        boolean bConnect;
        boolean bAddToCalendar;
        boolean bBookSearch;
        boolean bBookInfo;
        boolean bProductAmazonSearch;
        boolean bProductEbaySearch;
        boolean bProductWalmartSearch;

        switch (type) {
            // Books get share, book search and the store searches. The last store search is shown
            // only when AppUtils.getCountry returns "US".
            case BOOK:
                bShare = true;
                bWebSearch = false;
                bOpen = false;
                bSendMail = false;
                bAddAsContact = false;
                bPay = false;
                bShowMap = false;
                bDirections = false;
                bStreetView = false;
                bPhoneCall = false;
                bSendSms = false;
                bConnect = false;
                bAddToCalendar = false;
                bBookSearch = true;
                // Book info depends on book data already stored in info1. For a fresh scan info1
                // is still empty, so the button starts hidden, and showExtraInfo turns it on after
                // the lookup succeeds.
                bBookInfo = getBookLink() != null;
                bProductAmazonSearch = true;
                bProductEbaySearch = true;
                bProductWalmartSearch = AppUtils.getCountry(getBaseContext()).equals("US");
                break;
            case EVENT_ICAL:
                bShare = true;
                bWebSearch = false;
                bOpen = false;
                // Mail is offered for an event only when the parser finds an organizer email.
                bSendMail = ScanResultParser.getOrganizerEmail(_scanResult) != null;
                bAddAsContact = false;
                bPay = false;
                bShowMap = false;
                bDirections = false;
                bStreetView = false;
                bPhoneCall = false;
                bSendSms = false;
                bConnect = false;
                bAddToCalendar = true;
                bBookSearch = false;
                bBookInfo = false;
                bProductAmazonSearch = false;
                bProductEbaySearch = false;
                bProductWalmartSearch = false;
                break;
            // Plain text gets only share and web search.
            case TEXT:
                bShare = true;
                bWebSearch = true;
                bOpen = false;
                bSendMail = false;
                bAddAsContact = false;
                bPay = false;
                bShowMap = false;
                bDirections = false;
                bStreetView = false;
                bPhoneCall = false;
                bSendSms = false;
                bConnect = false;
                bAddToCalendar = false;
                bBookSearch = false;
                bBookInfo = false;
                bProductAmazonSearch = false;
                bProductEbaySearch = false;
                bProductWalmartSearch = false;
                break;
            // Products differ from books: they also get web search, but not book search or book
            // info.
            case PRODUCT:
                bShare = true;
                bWebSearch = true;
                bOpen = false;
                bSendMail = false;
                bAddAsContact = false;
                bPay = false;
                bShowMap = false;
                bDirections = false;
                bStreetView = false;
                bPhoneCall = false;
                bSendSms = false;
                bConnect = false;
                bAddToCalendar = false;
                bBookSearch = false;
                bBookInfo = false;
                bProductAmazonSearch = true;
                bProductEbaySearch = true;
                bProductWalmartSearch = AppUtils.getCountry(getBaseContext()).equals("US");
                break;
            // All four email encodings share one action set: share, send mail and add as contact.
            case EMAIL:
            case EMAIL_WC3:
            case EMAIL_MATMSG:
            case EMAIL_SMTP:
                bShare = true;
                bWebSearch = false;
                bOpen = false;
                bSendMail = true;
                bAddAsContact = true;
                bPay = false;
                bShowMap = false;
                bDirections = false;
                bStreetView = false;
                bPhoneCall = false;
                bSendSms = false;
                bConnect = false;
                bAddToCalendar = false;
                bBookSearch = false;
                bBookInfo = false;
                bProductAmazonSearch = false;
                bProductEbaySearch = false;
                bProductWalmartSearch = false;
                break;
            // WIFI offers only share and connect. onClick reads the network fields itself.
            case WIFI:
                bShare = true;
                bWebSearch = false;
                bOpen = false;
                bSendMail = false;
                bAddAsContact = false;
                bPay = false;
                bShowMap = false;
                bDirections = false;
                bStreetView = false;
                bPhoneCall = false;
                bSendSms = false;
                bConnect = true;
                bAddToCalendar = false;
                bBookSearch = false;
                bBookInfo = false;
                bProductAmazonSearch = false;
                bProductEbaySearch = false;
                bProductWalmartSearch = false;
                break;
            case SMS:
                bShare = true;
                bWebSearch = false;
                bOpen = false;
                bSendMail = false;
                bAddAsContact = false;
                bPay = false;
                bShowMap = false;
                bDirections = false;
                bStreetView = false;
                bPhoneCall = false;
                bSendSms = true;
                bConnect = false;
                bAddToCalendar = false;
                bBookSearch = false;
                bBookInfo = false;
                bProductAmazonSearch = false;
                bProductEbaySearch = false;
                bProductWalmartSearch = false;
                break;
            // Phone numbers get call and add-as-contact, but not SMS. SMS is offered only for SMS
            // results and for contacts.
            case PHONE:
                bShare = true;
                bWebSearch = false;
                bOpen = false;
                bSendMail = false;
                bAddAsContact = true;
                bPay = false;
                bShowMap = false;
                bDirections = false;
                bStreetView = false;
                bPhoneCall = true;
                bSendSms = false;
                bConnect = false;
                bAddToCalendar = false;
                bBookSearch = false;
                bBookInfo = false;
                bProductAmazonSearch = false;
                bProductEbaySearch = false;
                bProductWalmartSearch = false;
                break;
            // Both payment formats show the same pay button. onClick then builds a different
            // intent for each.
            case SPD:
            case BIP_0021:
                bShare = true;
                bWebSearch = false;
                bOpen = false;
                bSendMail = false;
                bAddAsContact = false;
                bPay = true;
                bShowMap = false;
                bDirections = false;
                bStreetView = false;
                bPhoneCall = false;
                bSendSms = false;
                bConnect = false;
                bAddToCalendar = false;
                bBookSearch = false;
                bBookInfo = false;
                bProductAmazonSearch = false;
                bProductEbaySearch = false;
                bProductWalmartSearch = false;
                break;
            case CONTACT_MECARD:
            case CONTACT_VCARD_2_1:
            case CONTACT_VCARD_3_0:
            case CONTACT_VCARD_4_0:
                bShare = true;
                bWebSearch = false;
                // Each contact button depends on data the parser can extract. Open appears only
                // with a URL and mail only with an email address.
                bOpen = ScanResultParser.getUrl(_scanResult) != null;
                bSendMail = ScanResultParser.getEmail(_scanResult) != null;
                bAddAsContact = true;
                bPay = false;
                //this show sms/call button too
                bSendSms = ScanResultParser.getPhone(_scanResult) != null;
                bShowMap = false;
                bDirections = false;
                bStreetView = false;
                // Call and SMS share one condition, whether the contact has a phone number, so
                // they are always shown or hidden together for contacts.
                bPhoneCall = bSendSms;
                bConnect = false;
                bAddToCalendar = false;
                bBookSearch = false;
                bBookInfo = false;
                bProductAmazonSearch = false;
                bProductEbaySearch = false;
                bProductWalmartSearch = false;

                break;
            // Only GEO shows the three map buttons: map, directions and street view.
            case GEO:
                bShare = true;
                bWebSearch = false;
                bOpen = false;
                bSendMail = false;
                bAddAsContact = false;
                bPay = false;
                bShowMap = true;
                bDirections = true;
                bStreetView = true;
                bPhoneCall = false;
                bSendSms = false;
                bConnect = false;
                bAddToCalendar = false;
                bBookSearch = false;
                bBookInfo = false;
                bProductAmazonSearch = false;
                bProductEbaySearch = false;
                bProductWalmartSearch = false;
                break;
            // Web and store URLs both open through openUrl when the open button is tapped.
            case WEB_URL:
            case PLAY_STORE_URL:
                bShare = true;
                bWebSearch = false;
                bOpen = true;
                bSendMail = false;
                bAddAsContact = false;
                bPay = false;
                bShowMap = false;
                bDirections = false;
                bStreetView = false;
                bPhoneCall = false;
                bSendSms = false;
                bConnect = false;
                bAddToCalendar = false;
                bBookSearch = false;
                bBookInfo = false;
                bProductAmazonSearch = false;
                bProductEbaySearch = false;
                bProductWalmartSearch = false;
                break;
            // Any type without a case, including ResultType.UNKNOWN (used when no entity could be
            // loaded), logs a warning and hides every button, share included.
            default:
                logWarning("Unknown result type: " + type);
                bShare = false;
                bWebSearch = false;
                bOpen = false;
                bSendMail = false;
                bAddAsContact = false;
                bPay = false;
                bShowMap = false;
                bDirections = false;
                bStreetView = false;
                bPhoneCall = false;
                bSendSms = false;
                bConnect = false;
                bAddToCalendar = false;
                bBookSearch = false;
                bBookInfo = false;
                bProductAmazonSearch = false;
                bProductEbaySearch = false;
                bProductWalmartSearch = false;
                break;
        }

        // Applies the flags in one place, so every button's visibility is reset each time this
        // runs, whichever branch was taken.
        setButtonVisible(shareButton, bShare);
        setButtonVisible(webSearchButton, bWebSearch);
        setButtonVisible(openButton, bOpen);
        setButtonVisible(sendMailButton, bSendMail);
        setButtonVisible(addAsContactButton, bAddAsContact);
        setButtonVisible(payButton, bPay);
        setButtonVisible(showMapButton, bShowMap);
        setButtonVisible(getDirectionsButton, bDirections);
        setButtonVisible(streetViewButton, bStreetView);
        setButtonVisible(callButton, bPhoneCall);
        setButtonVisible(sendSmsButton, bSendSms);
        setButtonVisible(connectButton, bConnect);
        setButtonVisible(addToCalendarButton, bAddToCalendar);
        setButtonVisible(bookSearchButton, bBookSearch);
        setButtonVisible(bookInfoButton, bBookInfo);
        setButtonVisible(productAmazonSearchButton, bProductAmazonSearch);
        setButtonVisible(productEbaySearchButton, bProductEbaySearch);
        setButtonVisible(productWalmartSearchButton, bProductWalmartSearch);
    }

    /**
     * Shows an entity. The optional sections are reset first so that nothing from a previous
     * entity stays on screen. The header and action set come next, then the extra info is either
     * shown from info1 or fetched in the background, and the notes are refreshed last. A null
     * entity ends up with every button hidden.
     */
    private void showEntity(final ScanResultEntity entity) {
        _scanResult = entity;
        data2Text.setVisibility(View.GONE);
        data2Divider.setVisibility(View.GONE);
        bookInfoView.setVisibility(View.GONE);
        data3Text.setVisibility(View.GONE);
        data3Divider.setVisibility(View.GONE);

        if (_scanResult != null) {
            // The icon and format label come from the ResultType enum's own resources. The type
            // text comes from the raw barcode format.
            typeImage.setImageResource(_scanResult.getResultType().iconRes);
            formatText.setText(_scanResult.getResultType().stringRes);
            // The display text may contain HTML and is converted to plain text before it is shown.
            String data = HtmlUtils.htmlToText(ScanResultParser.getDisplayText(_scanResult, this));
            dataText.setText(data);
            typeText.setText(ScanResultParser.getFormatName(_scanResult.getType()));
            timeText.setText(ScanResultParser.formatDate(this, new Date(_scanResult.getTime())));
            applyResultType(_scanResult.getResultType());

            // Stored info means an earlier lookup already succeeded, so no network request is
            // made.
            if (ResourceUtils.hasText(_scanResult.getInfo1())) {
                //We already have info, show it and do nothing
                showExtraInfo(_scanResult);
            } else {
                // A lookup starts only for actionable results with no stored info while the
                // network is connected. In every other case the extra section simply stays hidden.
                if (_scanResult.isActionable() && EmptyCheck.isEmpty(_scanResult.getInfo1())) {
                    //Perform actions related to different types of ScanResults
                    if (AppUtils.isNetworkConnected(this)) {
                        switch (_scanResult.getResultType()) {
                            case GEO:
                                if (geocoderPresent) {
                                    // getFromLocation blocks on the network, so it runs off the
                                    // main thread and the address is saved back on it.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Geocoder geocoder = new Geocoder(ScanResultViewActivity.this, Locale.getDefault());
                                                // parseGeo returns latitude then longitude. A null
                                                // result means the data could not be read as
                                                // coordinates, and only a warning is logged.
                                                double[] location = ScanResultParser.parseGeo(_scanResult);
                                                if (location != null) {
                                                    // Asks for at most one address.
                                                    List<Address> addressList = geocoder.getFromLocation(location[0], location[1], 1);
                                                    if (addressList != null && addressList.size() > 0 && addressList.get(0) != null) {
                                                        Address address = addressList.get(0);
                                                        Logger.debug(TAG, "Geocoder address: " + address);
                                                        String addressStr = "";
                                                        // Joins the address lines with newlines, for example
                                                        // "1 Main St" and "Town" become "1 Main St\nTown".
                                                        // If the address reports no lines, the loop does not
                                                        // run and an empty string is saved, which leaves the
                                                        // extra section hidden.
                                                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                                            if (i != 0) {
                                                                addressStr += "\n";
                                                            }
                                                            addressStr += address.getAddressLine(i);
                                                        }
                                                        final String text = addressStr;
                                                        // saveResultText updates views, so it is posted back
                                                        // to the main thread instead of running on this
                                                        // worker thread.
                                                        runOnMainThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                saveResultText(_scanResult, text);
                                                            }
                                                        });
                                                    } else {
                                                        Logger.warn(TAG, "Geocoder returned empty address");
                                                    }
                                                } else {
                                                    Logger.warn(ScanResultViewActivity.this, "Empty raw location from: " + _scanResult);
                                                }
                                            } catch (IOException ioe) {
                                                // An IOException is logged unless the device is
                                                // offline and the message is exactly "Unable to
                                                // parse response from server". That keeps the
                                                // expected failure after losing connectivity out of
                                                // the log. The user is never shown either kind of
                                                // failure.
                                                if (AppUtils.isNetworkConnected(ScanResultViewActivity.this) || !ioe.getMessage().equals("Unable to parse response from server")) {
                                                    Logger.warn(TAG, ioe);
                                                }
                                            } catch (Exception ex) {
                                                Logger.error(TAG, ex);
                                            }
                                        }
                                    }).start();
                                }
                                break;
                            case BOOK:
                                // Looks up book data with the scanned code. Errors are only logged
                                // at info level, and a null volume is ignored, so the book panel
                                // stays hidden in both cases.
                                bookService().fetchBookInfo(_scanResult.getData(), new Callback<GABookItems.VolumeInfo>() {
                                    @Override
                                    public void onError(Throwable throwable) {
                                        Logger.info(TAG,
                                                "Error while getting bookInfo: " + throwable.getMessage(),
                                                throwable);
                                    }

                                    @Override
                                    public void onSuccess(final GABookItems.VolumeInfo volumeInfo) {
                                        if (volumeInfo != null) {
                                            // The callback's thread is not controlled here, so the
                                            // save is posted to the main thread before it touches
                                            // views.
                                            runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Logger.warn(TAG, "Got book info item: "
                                                            + String.valueOf(volumeInfo));
                                                    // The TypeToken keeps the exact VolumeInfo type for
                                                    // Gson, so that ScanResultParser.parseBookItem can
                                                    // read the stored JSON back.
                                                    java.lang.reflect.Type type = new TypeToken<GABookItems.VolumeInfo>() {
                                                    }
                                                            .getType();
                                                    // The JSON string becomes info1. showExtraInfo and
                                                    // getBookLink parse it back later, so both ends must
                                                    // keep the same Gson setup.
                                                    String json = ScanResultParser.newGson().toJson(volumeInfo,
                                                            type);
                                                    saveResultText(_scanResult, json);
                                                }
                                            });
                                        }
                                    }
                                });
                                break;
                            // Every other actionable type asks for a page title from the scanned
                            // data. The boolean is true only for store URLs.
                            default:
                                bookService().extractTitle(_scanResult.getData(),
                                        _scanResult.getResultType() == ResultType.PLAY_STORE_URL, new Callback<String[]>() {
                                            @Override
                                            public void onError(Throwable throwable) {
                                                Logger.info(TAG, "Error while getting title from webpage: " + throwable.getMessage(), throwable);
                                            }

                                            @Override
                                            public void onSuccess(final String[] titles) {
                                                // At least two elements are needed: the first is the
                                                // title, and the second is compared with the scanned
                                                // data. Shorter results are dropped silently.
                                                if (ResourceUtils.hasAtLeast(titles, 2)) {
                                                    runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            String title = titles[0];
                                                            if (ResourceUtils.hasText(titles[1])
                                                                    && !_scanResult.getData().equalsIgnoreCase(titles[1])) {
                                                                title += "\n\n";
                                                                title += getString(R.string.url_redirect, titles[1]);
                                                            }
                                                            saveResultText(_scanResult, title);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                        }
                    }
                }
            }
            // Runs for every loaded entity, whatever type it has and whether or not a lookup
            // started.
            updateNotes();
        } else {
            // With no entity, every action button is hidden.
            applyResultType(ResultType.UNKNOWN);
        }
    }

    /**
     * Stores fetched text as info1 and shows it. The changed flag is set only when the text
     * differs from the stored value, so saving the same text twice does not report a change to the
     * caller.
     */
    private void saveResultText(final ScanResultEntity entity, final String text) {
        if (!ResourceUtils.stringsEqual(entity.getInfo1(), text)) {
            _isModelChanged = true;
        }
        entity.setInfo1(text);
        // The database is written only when "pref_key_addtohistory" is on, which it is by default.
        // A failed write is logged, and the text is still kept in memory and shown.
        if (PrefUtils.getBoolean(this, "pref_key_addtohistory", true)) {
            try {
                SDApplication.getInstance().getDatabase()
                        .createOrUpdate(entity);
            } catch (Exception e) {
                Logger.error(TAG, "Error: " + e);
            }
        }
        showExtraInfo(entity);
    }

    private void openUrl(String url) {
        if (url != null) {
            String fullUrl;
            if (url.startsWith("www.") || Patterns.IP_ADDRESS.matcher(url).matches()) {
                fullUrl = "http://" + url;
            } else {
                fullUrl = url;
            }
            AppUtils.openUrl(this, fullUrl);
        }
    }

    /**
     * Redraws the extra-info section from info1. The divider is shown whenever info1 has text.
     * BOOK results fill the structured book panel from the stored JSON, and every other type shows
     * info1 as plain text.
     */
    private void showExtraInfo(final ScanResultEntity entity) {
        data2Text.setVisibility(View.GONE);
        data2Divider.setVisibility(View.GONE);
        bookInfoView.setVisibility(View.GONE);
        if (ResourceUtils.hasText(entity.getInfo1())) {
            data2Divider.setVisibility(View.VISIBLE);
            switch (entity.getResultType()) {
                case BOOK:
                    try {
                        if (ResourceUtils.hasText(entity.getInfo1())) {
                            // If parsing fails, the catch below only logs a warning, so the
                            // divider is shown above an empty section.
                            GABookItems.VolumeInfo bookInfo = ScanResultParser.parseBookItem(entity.getInfo1());
                            if (bookInfo != null) {
                                bookInfoView.setVisibility(View.VISIBLE);
                                setPairText(bookInfoView, R.id.book_info_title, R.id.book_info_title2, bookInfo.title);
                                setPairText(bookInfoView, R.id.book_info_subtitle, R.id.book_info_subtitle2, bookInfo.subtitle);
                                setPairText(bookInfoView, R.id.book_info_authors, R.id.book_info_authors2, bookInfo.authors);
                                setPairText(bookInfoView, R.id.book_info_cat, R.id.book_info_cat2, bookInfo.categories);
                                setPairText(bookInfoView, R.id.book_info_publisher, R.id.book_info_publisher2, bookInfo.publisher);
                                setPairText(bookInfoView, R.id.book_info_pub_date, R.id.book_info_pub_date2, bookInfo.publishedDate);
                                setPairText(bookInfoView, R.id.book_info_page_cnt, R.id.book_info_page_cnt2, bookInfo.pageCount);
                                setPairText(bookInfoView, R.id.book_info_ratings, R.id.book_info_ratings2, bookInfo.averageRating);
                                // Prefers the large thumbnail, then the small one. Without either,
                                // it sets an empty pixel so that no image from an earlier book
                                // stays in the view.
                                ImageView bookImage = bookInfoView.findViewById(R.id.book_info_img);
                                if (bookImage != null) {
                                    if (bookInfo.imageLinks != null) {
                                        if (ResourceUtils.hasText(bookInfo.imageLinks.thumbnail)) {
                                            ScanResultParser.loadImage(getBaseContext(), bookInfo.imageLinks.thumbnail, bookImage);
                                        } else {
                                            if (ResourceUtils.hasText(bookInfo.imageLinks.smallThumbnail)) {
                                                ScanResultParser.loadImage(getBaseContext(), bookInfo.imageLinks.smallThumbnail, bookImage);
                                            } else {
                                                //Set empty pixel, no image
                                                bookImage.setImageDrawable(AppUtils.getDrawableCompat(getBaseContext(), R.drawable.empty_pixel));
                                            }
                                        }
                                    } else {
                                        //Set empty pixel, no imageLinks
                                        bookImage.setImageDrawable(AppUtils.getDrawableCompat(getBaseContext(), R.drawable.empty_pixel));
                                    }
                                }
                                // Shows the book-info button once the link is known.
                                // applyResultType ran before any book data existed, so this is
                                // what makes the button appear after a fresh lookup.
                                setButtonVisible(bookInfoButton, ResourceUtils.hasText(bookInfo.infoLink));
                            }
                        }
                    } catch (Exception ex) {
                        Logger.warn(this, "Error during setting info for a book");
                    }
                    break;
                // Every non-book type shows the stored text as-is.
                default:
                    data2Text.setVisibility(View.VISIBLE);
                    data2Text.setText(entity.getInfo1());
                    break;
            }
        }
    }

    /**
     * Reports a user action for analytics as screen "result_view", the action name and the result
     * type's name. Nothing is reported when the application object is not an SDApplication.
     */
    private void logAction(String action, String actionParam) {
        Application app = getApplication();
        if (app != null && app instanceof SDApplication) {
            ((SDApplication) app).logSelectContent("result_view", action, actionParam);
        }
    }

    /**
     * Shows the notes section only when the current entity has a note with text. Otherwise it
     * hides the section and clears the text.
     */
    private void updateNotes() {
        data3Text.setVisibility(View.GONE);
        data3Divider.setVisibility(View.GONE);
        if (_scanResult != null && ResourceUtils.hasText(_scanResult.getNote())) {
            data3Text.setVisibility(View.VISIBLE);
            data3Divider.setVisibility(View.VISIBLE);
            data3Text.setText(_scanResult.getNote());
        } else {
            data3Text.setText(null);
        }
    }

    /**
     * Returns the info link from the book JSON stored in info1, or null when the result is not a
     * book, info1 is empty, parsing fails or the link has no text. Parse failures are logged as
     * errors. _scanResult must be non-null because info1 is read before the type check.
     */
    private String getBookLink() {
        String bookData = _scanResult.getInfo1();
        if (_scanResult.getResultType() == ResultType.BOOK) {
            if (ResourceUtils.hasText(bookData)) {
                try {
                    GABookItems.VolumeInfo bookInfo = ScanResultParser.parseBookItem(bookData);
                    if (bookInfo != null) {
                        if (ResourceUtils.hasText(bookInfo.infoLink)) {
                            return bookInfo.infoLink;
                        }
                    }
                } catch (Exception ex) {
                    Logger.error(TAG, "Exception during book info", ex);
                }
            }
        }
        return null;
    }

    /**
     * Creates the book service on first use with the base context, then keeps reusing that
     * instance.
     */
    private BookInfoSource bookService() {
        if (_bookService == null) {
            _bookService = new BookInfoSourceImpl(getBaseContext());
        }
        return _bookService;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Gives the caller the changed flag and the entity's time, which is also the id it was loaded
     * by, under the same "sc_id" key that onCreate reads. If no entity was loaded, no result is
     * set and the caller gets the platform default, RESULT_CANCELED. The activity finishes either
     * way.
     */
    @Override
    public void onBackPressed() {
        if (_scanResult != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("is_entity_changed", _isModelChanged);
            resultIntent.putExtra("sc_id", _scanResult.getTime());
            setResult(Activity.RESULT_OK, resultIntent);
        } else {
            Logger.error(TAG, "Empty result on back pressed");
        }
        finish();
    }

    /**
     * Runs the action for a tapped button. Each case checks the result type again, so a tap whose
     * type has no matching branch starts nothing. Any exception thrown by an action, such as no
     * app being able to handle an intent, goes to handleError.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            try {
                if (_scanResult != null) {
                    ResultType type = _scanResult.getResultType();
                    // The enum name, for example "PHONE", is sent with every analytics action.
                    String actionParam = type.name();
                    switch (view.getId()) {
                        case R.id.btnShare:
                            // Shares the raw scanned data as plain text through a chooser.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, _scanResult.getData());
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.intent_share_title)));
                            logAction("share", actionParam);
                            break;
                        case R.id.btnAddAsContact:
                            // Email results put only the first extracted field into the new
                            // contact's email.
                            if (type == ResultType.EMAIL || type == ResultType.EMAIL_WC3 || type == ResultType.EMAIL_MATMSG || type == ResultType.EMAIL_SMTP) {
                                Intent addAsContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT)
                                        .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                String[] emailFields = ScanResultParser.extractFields(_scanResult);
                                addAsContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, emailFields[0]);
                                startActivity(addAsContactIntent);
                            } else if (type == ResultType.PHONE) {
                                Intent addAsContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT)
                                        .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                String phone = ScanResultParser.stripTelPrefix(_scanResult.getData());
                                addAsContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                                startActivity(addAsContactIntent);

                            } else if (type == ResultType.CONTACT_MECARD) {
                                Intent addAsContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT)
                                        .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                String[] params = ScanResultParser.splitContent(_scanResult);
                                String name = ScanResultParser.getContactName(_scanResult);
                                if (ResourceUtils.hasText(name)) {
                                    addAsContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                                }
                                String value = ScanResultParser.findField(params, "TEL");
                                if (ResourceUtils.hasText(value)) {
                                    addAsContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, value);
                                }
                                value = ScanResultParser.findField(params, "EMAIL");
                                if (ResourceUtils.hasText(value)) {
                                    addAsContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, value);
                                }
                                value = ScanResultParser.findField(params, "ADR");
                                if (ResourceUtils.hasText(value)) {
                                    addAsContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, value);
                                }
                                // Note and birthday are merged into one NOTES value. For example,
                                // NOTE "hi" with BDAY "19900101" gives "hi", a newline, the
                                // birthday label, ": " and "19900101". A birthday with no note
                                // makes the value start with a newline.
                                value = "";
                                String note = ScanResultParser.findField(params, "NOTE");
                                if (ResourceUtils.hasText(note)) {
                                    value += note;
                                }
                                String bday = ScanResultParser.findField(params, "BDAY");
                                if (ResourceUtils.hasText(bday)) {
                                    value += "\n";
                                    value += getString(R.string.birthday);
                                    value += ": ";
                                    value += bday;
                                }
                                if (ResourceUtils.hasText(value)) {
                                    addAsContactIntent.putExtra(ContactsContract.Intents.Insert.NOTES, value);
                                }

                                startActivity(addAsContactIntent);
                            } else if (type == ResultType.CONTACT_VCARD_2_1
                                    || type == ResultType.CONTACT_VCARD_3_0
                                    || type == ResultType.CONTACT_VCARD_4_0) {
                                Intent addAsContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT)
                                        .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

                                String[] params = ScanResultParser.splitContent(_scanResult);
                                String name = ScanResultParser.getContactName(_scanResult);
                                if (ResourceUtils.hasText(name)) {
                                    addAsContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);
                                }
                                // The main number takes slot 1. The home, work and fax numbers
                                // then take the next free slots in that order.
                                String value = ScanResultParser.getPhone(_scanResult);
                                int primaryContactPhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
                                int additionalContactsPos = 1; // slot for the next phone number
                                if (ResourceUtils.hasText(value)) {
                                    putPhoneExtra(addAsContactIntent, value, primaryContactPhoneType, additionalContactsPos++);
                                } else {
                                    // An empty string instead of null lets the equality checks
                                    // below run safely. Since the values they compare are
                                    // non-empty, no number is skipped when there is no main
                                    // number.
                                    value = "";
                                }

                                String values = ScanResultParser.findFieldWithSeparator(params, "TEL;HOME", ':');
                                // Skips a number equal to the main one. For example, main "111",
                                // home "111" and work "222" give slot 1 = 111 (main) and slot 2 =
                                // 222 (work).
                                if (ResourceUtils.hasText(values) && !values.equals(value)) {
                                    putPhoneExtra(addAsContactIntent, values, ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
                                            additionalContactsPos++);
                                }
                                values = ScanResultParser.findFieldWithSeparator(params, "TEL;WORK", ':');
                                if (ResourceUtils.hasText(values) && !values.equals(value)) {
                                    putPhoneExtra(addAsContactIntent, values, ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                                            additionalContactsPos++);
                                }
                                values = ScanResultParser.findFieldWithSeparator(params, "TEL;FAX", ':');
                                if (ResourceUtils.hasText(values) && !values.equals(value)) {
                                    putPhoneExtra(addAsContactIntent, values, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
                                            additionalContactsPos++);
                                }

                                value = ScanResultParser.findFieldWithSeparator(params, "EMAIL", ':');
                                if (ResourceUtils.hasText(value)) {
                                    addAsContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, value);
                                }

                                // Address preference is home, then work, then a plain ADR, and the
                                // plain one is typed as home. Semicolons become newlines and trim
                                // removes the outer blank lines, so ";;1 Main St;Town;;12345;"
                                // becomes "1 Main St\nTown\n\n12345".
                                value = ScanResultParser.findFieldWithSeparator(params, "ADR;HOME", ':');
                                if (ResourceUtils.hasText(value)) {
                                    addAsContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, value.replaceAll(";", "\n").trim());
                                    addAsContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,
                                            ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
                                } else {
                                    value = ScanResultParser.findFieldWithSeparator(params, "ADR;WORK", ':');
                                    if (ResourceUtils.hasText(value)) {
                                        addAsContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, value.replaceAll(";", "\n").trim());
                                        addAsContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,
                                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
                                    } else {
                                        value = ScanResultParser.findFieldWithSeparator(params, "ADR", ':');
                                        if (ResourceUtils.hasText(value)) {
                                            addAsContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, value.replaceAll(";", "\n").trim());
                                            addAsContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,
                                                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
                                        }
                                    }
                                }

                                value = ScanResultParser.findFieldWithSeparator(params, "ORG", ':');
                                if (ResourceUtils
                                        .hasText(value)) {
                                    addAsContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, value);
                                }

                                value = ScanResultParser.findFieldWithSeparator(params, "TITLE", ':');
                                if (ResourceUtils.hasText(value)) {
                                    addAsContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, value);
                                }

                                // Builds the notes the same way as the MECARD branch.
                                value = "";
                                String note = ScanResultParser.findFieldWithSeparator(params, "NOTE", ':');
                                if (ResourceUtils.hasText(note)) {
                                    value += note;
                                }
                                String bday = ScanResultParser.findFieldWithSeparator(params, "BDAY", ':');
                                if (ResourceUtils.hasText(bday)) {
                                    value += "\n";
                                    value += getString(R.string.birthday);
                                    value += ": ";
                                    value += bday;
                                }
                                if (ResourceUtils.hasText(value)) {
                                    addAsContactIntent.putExtra(ContactsContract.Intents.Insert.NOTES, value);
                                }

                                startActivity(addAsContactIntent);
                            }
                            // Logged for every type that reaches this case, even when no branch
                            // started an intent.
                            logAction("add_as_contact", actionParam);
                            break;
                        case R.id.btnWebsearch:
                            // The query is the raw scanned data, handed to whichever app handles
                            // web searches.
                            if (type == ResultType.PRODUCT || type == ResultType.TEXT) {
                                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                                intent.putExtra(SearchManager.QUERY, _scanResult.getData());
                                startActivity(intent);
                                logAction("web_search", actionParam);
                            }
                            break;
                        case R.id.btnOpen:
                            // URL types open their own data, while contacts open the parsed URL.
                            // That URL may be null, and openUrl then does nothing, but the action
                            // is still logged.
                            if (type == ResultType.WEB_URL || type == ResultType.PLAY_STORE_URL) {
                                openUrl(_scanResult.getData());
                            } else if (type == ResultType.CONTACT_MECARD
                                    || type == ResultType.CONTACT_VCARD_2_1
                                    || type == ResultType.CONTACT_VCARD_3_0
                                    || type == ResultType.CONTACT_VCARD_4_0) {
                                openUrl(ScanResultParser.getUrl(_scanResult));
                            }
                            logAction("open_url", actionParam);
                            break;
                        case R.id.btnCall:
                            // PHONE data is parsed directly as the dial URI. Contacts build a
                            // "tel" URI from the parsed number. ACTION_DIAL only fills in the
                            // dialer and places no call.
                            if (type == ResultType.PHONE) {
                                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(_scanResult.getData())));
                            } else if (type == ResultType.CONTACT_MECARD) {
                                startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", ScanResultParser.getPhone(_scanResult), null)));
                            } else if (type == ResultType.CONTACT_VCARD_2_1
                                    || type == ResultType.CONTACT_VCARD_3_0
                                    || type == ResultType.CONTACT_VCARD_4_0) {
                                startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", ScanResultParser.getPhone(_scanResult), null)));
                            }
                            logAction("call", actionParam);
                            break;
                        case R.id.btnSendSms:
                            if (type == ResultType.SMS) {
                                // SMS results pass the first two parsed fields to
                                // AppUtils.sendSms. Contacts pass their phone number with null as
                                // the second argument.
                                String[] smsFields = ScanResultParser.parseSmsFields(_scanResult.getData());
                                AppUtils.sendSms(this, smsFields[0], smsFields[1]);
                            } else if (type == ResultType.CONTACT_MECARD) {
                                AppUtils.sendSms(this, ScanResultParser.getPhone(_scanResult), null);
                            } else if (type == ResultType.CONTACT_VCARD_2_1
                                    || type == ResultType.CONTACT_VCARD_3_0
                                    || type == ResultType.CONTACT_VCARD_4_0) {
                                AppUtils.sendSms(this, ScanResultParser.getPhone(_scanResult), null);
                            }
                            logAction("sms", actionParam);
                            break;
                        case R.id.btnSendMail:
                            // Email results pass three extracted fields. Contacts and events pass
                            // only an address, with null for the other two.
                            if (type == ResultType.EMAIL || type == ResultType.EMAIL_WC3 || type == ResultType.EMAIL_MATMSG || type == ResultType.EMAIL_SMTP) {
                                String[] emailFields = ScanResultParser.extractFields(_scanResult);
                                AppUtils.sendEmail(this, getString(R.string.intent_send_email_via),
                                        emailFields[0], emailFields[1], emailFields[2]);
                            } else if (type == ResultType.CONTACT_MECARD) {
                                AppUtils.sendEmail(this, getString(R.string.intent_send_email_via),
                                        ScanResultParser.getEmail(_scanResult), null, null);
                            } else if (type == ResultType.CONTACT_VCARD_2_1
                                    || type == ResultType.CONTACT_VCARD_3_0
                                    || type == ResultType.CONTACT_VCARD_4_0) {
                                AppUtils.sendEmail(this, getString(R.string.intent_send_email_via),
                                        ScanResultParser.getEmail(_scanResult), null, null);
                            } else if (type == ResultType.EVENT_ICAL) {
                                AppUtils.sendEmail(this, getString(R.string.intent_send_email_via),
                                        ScanResultParser.getOrganizerEmail(_scanResult), null, null);
                            }
                            logAction("mail", actionParam);
                            break;
                        case R.id.btnPay:
                            // SPD payment data is sent as an extra with the short payment
                            // descriptor MIME type. BIP_0021 data is opened as a URI. Both go
                            // through a chooser.
                            if (type == ResultType.SPD) {
                                Intent takButtonIntent = new Intent(Intent.ACTION_VIEW);
                                takButtonIntent.setType("application/x-shortpaymentdescriptor");
                                takButtonIntent.putExtra("spayd", _scanResult.getData());
                                startActivity(Intent.createChooser(takButtonIntent, getString(R.string.intent_pay_title)));
                            } else if (type == ResultType.BIP_0021) {
                                Intent takButtonIntent = new Intent(Intent.ACTION_VIEW);
                                takButtonIntent.setData(Uri.parse(_scanResult.getData()));
                                startActivity(Intent.createChooser(takButtonIntent, getString(R.string.intent_pay_title)));
                            }
                            logAction("pay", actionParam);
                            break;
                        case R.id.btnShowMap:
                            if (type == ResultType.GEO) {
                                try {
                                    // Unparseable coordinates do nothing. Exceptions are logged,
                                    // and the action is logged in both cases.
                                    double[] coords = GeoUtils.parseGeoUri(_scanResult.getData());
                                    if (coords != null) {
                                        // Text after "?q=" becomes the map label. For example,
                                        // "geo:1,2?q=Home" is shown with the label "Home".
                                        int queryIndex = _scanResult.getData().indexOf("?q=");
                                        if (queryIndex != -1) {
                                            String locName = _scanResult.getData().substring(queryIndex + 3);
                                            openMap(Uri.parse(GeoUtils.toGeoUriWithLabel(coords, locName)));
                                        } else {
                                            openMap(Uri.parse(GeoUtils.toGeoUri(coords)));
                                        }
                                    }
                                } catch (Exception ex) {
                                    Logger.warn(TAG, ex.getMessage(), ex);
                                }
                                logAction("map", actionParam);
                            }
                            break;
                        case R.id.btnGetDirections:
                            if (type == ResultType.GEO) {
                                try {
                                    double[] coords = GeoUtils.parseGeoUri(_scanResult.getData());
                                    if (coords != null) {
                                        // Builds a navigation URI from the coordinates. openMap
                                        // falls back to the install prompt when the maps app is
                                        // missing.
                                        openMap(Uri.parse(GeoUtils.toNavigationUri(coords)));
                                    }
                                } catch (Exception ex) {
                                    Logger.warn(TAG, ex.getMessage(), ex);
                                }
                                logAction("directions", actionParam);
                            }
                            break;
                        case R.id.btnConnect:
                            if (type == ResultType.WIFI) {
                                // Field 0 is the security type and fields 1 and 2 are passed
                                // straight to WifiConnector. Field 3 is the hidden flag: it is
                                // false when empty, and otherwise Boolean.parseBoolean returns
                                // true only for "true" in any case.
                                String[] networkFields = ScanResultParser.parseWifiFields(_scanResult.getData());
                                boolean isHidden = ResourceUtils.hasText(networkFields[3])
                                        ? Boolean.parseBoolean(networkFields[3])
                                        : false;
                                WifiConnector wc = new WifiConnector(getBaseContext(),
                                        WifiConnector.SecurityType.fromString(networkFields[0]),
                                        networkFields[1],
                                        networkFields[2],
                                        isHidden,
                                        new WifiConnector.WifiConnectCallback() {
                                            @Override
                                            public void onError(Throwable throwable) {
                                                Logger.warn(TAG,
                                                        "Error during connect to wifi: " + throwable.getMessage());
                                                showWarning(R.string.warning_wifi_network_add_failure);

                                            }

                                            // The toast only says that a connection was requested.
                                            // It is shown whatever Boolean value comes back.
                                            @Override
                                            public void onSuccess(Boolean isSuccess) {
                                                showToastRes(R.string.requesting_connection_to_network);
                                            }
                                        });
                                wc.connect();
                                logAction("connect", actionParam);
                            }
                            break;
                        case R.id.btnStreetView:
                            if (type == ResultType.GEO) {
                                try {
                                    double[] coords = GeoUtils.parseGeoUri(_scanResult.getData());
                                    if (coords != null) {
                                        // Street view uses the same coordinate parsing and
                                        // maps-app fallback as the map button.
                                        openMap(Uri.parse(GeoUtils.toStreetViewUri(coords)));
                                    }
                                } catch (Exception ex) {
                                    Logger.warn(TAG, ex.getMessage(), ex);
                                }
                                logAction("streetview", actionParam);
                            }
                            break;
                        case R.id.btnAddToCalendar:
                            if (type == ResultType.EVENT_ICAL) {
                                String[] event = ScanResultParser.parseEvent(_scanResult);
                                // Needs six event fields: title, start, end, description, location
                                // and organizer. With fewer, the tap does nothing and logs
                                // nothing.
                                if (event != null && event.length >= 6) {
                                    Intent intent = new Intent(Intent.ACTION_INSERT)
                                            .setData(CalendarContract.Events.CONTENT_URI)
                                            .putExtra(CalendarContract.Events.TITLE,
                                                    EmptyCheck.isEmpty(event[0])
                                                            ? ""
                                                            : event[0])
                                            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                                    // Start and end are parsed with the iCal date format. A value
                                    // that fails to parse is logged and left out, so the calendar
                                    // app gets no time for it.
                                    if (ResourceUtils.hasText(event[1])) {
                                        try {
                                            Date when = ScanResultParser.getIcalDateFormat().parse(event[1]);
                                            if (when != null) {
                                                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, when.getTime());
                                            }
                                        } catch (ParseException pex) {
                                            Logger.warn(TAG, pex);
                                        }
                                    }
                                    if (ResourceUtils.hasText(event[2])) {
                                        try {
                                            Date when = ScanResultParser.getIcalDateFormat().parse(event[2]);
                                            if (when != null) {
                                                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, when.getTime());
                                            }
                                        } catch (ParseException pex) {
                                            Logger.warn(TAG, pex);
                                        }
                                    }
                                    if (ResourceUtils.hasText(event[3])) {
                                        intent.putExtra(CalendarContract.Events.DESCRIPTION, event[3]);
                                    }
                                    if (ResourceUtils.hasText(event[4])) {
                                        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event[4]);
                                    }
                                    if (ResourceUtils.hasText(event[5])) {
                                        intent.putExtra(CalendarContract.Events.ORGANIZER, event[5]);
                                    }
                                    startActivity(intent);
                                    logAction("add_to_calendar", actionParam);
                                }
                            }
                            break;
                        case R.id.btnBookSearch:
                            if (type == ResultType.BOOK) {
                                // The scanned code is appended to the search address as-is.
                                String url = "http://www.bookfinder4u.com/IsbnSearch.aspx?isbn=";
                                url += _scanResult.getData();
                                AppUtils.openUrl(this, url);
                                logAction("book_search", actionParam);
                            }
                            break;
                        case R.id.btnBookInfo:
                            if (type == ResultType.BOOK) {
                                // The stored info link is opened only when present, but the action
                                // is logged either way.
                                String bookUrl = getBookLink();
                                if (bookUrl != null) {
                                    AppUtils.openUrl(this, bookUrl);
                                }
                                logAction("book_info", actionParam);
                            }
                            break;
                        // The store search URLs are built by SearchUrls from the context and the
                        // scanned data. Books and products are the only types accepted.
                        case R.id.btnProductAmazonSearch:
                            if (type == ResultType.PRODUCT || type == ResultType.BOOK) {
                                AppUtils.openUrl(this, SearchUrls.buildAmazonUrl(getBaseContext(), _scanResult.getData()));
                                logAction("amazon_search", actionParam);
                            }
                            break;
                        case R.id.btnProductEbaySearch:
                            if (type == ResultType.PRODUCT || type == ResultType.BOOK) {
                                AppUtils.openUrl(this, SearchUrls.buildEbayUrl(getBaseContext(), _scanResult.getData()));
                                logAction("ebay_search", actionParam);
                            }
                            break;
                        case R.id.btnProductWallmartSearch:
                            if (type == ResultType.PRODUCT || type == ResultType.BOOK) {
                                AppUtils.openUrl(this, SearchUrls.buildWalmartUrl(getBaseContext(), _scanResult.getData()));
                                logAction("wallmart_search", actionParam);
                            }
                            break;
                        // Logs any view id that no case handles.
                        default:
                            logInfo("Unhandled click action of view: " + view.getId());
                            break;
                    }
                }
            } catch (Exception ex) {
                handleError(ex);
            }
        }
    }

    /**
     * Views must be bound before the entity is loaded, because showEntity and applyResultType use
     * them at once. Saved state is restored after loading, so the asynchronous lookups that
     * showEntity starts only set the changed flag after it has been restored.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d(TAG, "onCreate, bundle: " + bundle);
        setContentView(R.layout.fragment_resultview);
        typeImage = findViewById(R.id.imgType);
        formatText = findViewById(R.id.txtFormat);
        typeText = findViewById(R.id.txtType);
        timeText = findViewById(R.id.txtTime);
        dataText = findViewById(R.id.txtData);

        data2Text = findViewById(R.id.txtData2);
        data2Divider = findViewById(R.id.txtData2Divider);
        data3Text = findViewById(R.id.txtData3);
        data3Divider = findViewById(R.id.txtData3Divider);
        bookInfoView = findViewById(R.id.view_book_info);

        shareButton = findAndBindView(R.id.btnShare, this);
        webSearchButton = findAndBindView(R.id.btnWebsearch, this);
        openButton = findAndBindView(R.id.btnOpen, this);
        sendMailButton = findAndBindView(R.id.btnSendMail, this);
        addAsContactButton = findAndBindView(R.id.btnAddAsContact, this);
        payButton = findAndBindView(R.id.btnPay, this);
        showMapButton = findAndBindView(R.id.btnShowMap, this);
        getDirectionsButton = findAndBindView(R.id.btnGetDirections, this);
        callButton = findAndBindView(R.id.btnCall, this);
        sendSmsButton = findAndBindView(R.id.btnSendSms, this);
        connectButton = findAndBindView(R.id.btnConnect, this);
        streetViewButton = findAndBindView(R.id.btnStreetView, this);
        addToCalendarButton = findAndBindView(R.id.btnAddToCalendar, this);
        bookSearchButton = findAndBindView(R.id.btnBookSearch, this);
        bookInfoButton = findAndBindView(R.id.btnBookInfo, this);
        productAmazonSearchButton = findAndBindView(R.id.btnProductAmazonSearch, this);
        productEbaySearchButton = findAndBindView(R.id.btnProductEbaySearch, this);
        productWalmartSearchButton = findAndBindView(R.id.btnProductWallmartSearch, this);

        geocoderPresent = Geocoder.isPresent();
        Logger.debug(TAG, "Geocoder is present: " + geocoderPresent);

        // The entity is looked up by its scan time. A missing extra gives 0, which takes the error
        // path with every button hidden.
        long entityId = getIntent().getLongExtra("sc_id", 0L);
        if (entityId > 0) {
            try {
                ScanResultEntity scanResultEntity = SDApplication.getInstance().getDatabase().getByTime(entityId);
                // The loaded entity is logged only when ContactLabels.DEBUG is on.
                if (ContactLabels.DEBUG) {
                    Log.d(TAG, "Loaded entity: " + scanResultEntity);
                }
                showEntity(scanResultEntity);
                if (scanResultEntity != null) {
                    // Copying the data to the clipboard is on by default and controlled by
                    // "pref_key_copy_to_clipboard".
                    boolean autocopy = PrefUtils.getBoolean(this, "pref_key_copy_to_clipboard", true);
                    if (autocopy) {
                        AppUtils.copyToClipboard(this, scanResultEntity.getData());
                        showToast(getString(R.string.copied_to_clipboard));
                    }
                } else {
                    Logger.error(TAG, "Error, empty scan result for id: " + entityId);
                    showWarning("There was an error during loading result. Please try again.");
                }
            } catch (Exception ex) {
                // Any exception while loading or showing the entity hides every button before the
                // error is handled.
                applyResultType(ResultType.UNKNOWN);
                handleError(ex);
            }
        } else {
            applyResultType(ResultType.UNKNOWN);
            logError("Couldn't get ScanResult from intent!, id=0");
            showWarning("There was an error during loading view. Please try again.");
        }

        if (bundle != null) {
            _lastShowedDialogTag = bundle.getString("last_showed_dialog_tag");
            _isModelChanged = bundle.getBoolean("is_entity_changed");
            Logger.debug(TAG, "onCreate, _lastShowedDialogTag:" + _lastShowedDialogTag
                    + ", isModelChanged: " + _isModelChanged);
            // The saved tag is the maps dialog from openMap. If that fragment is still attached
            // and implements DialogHandle, it is dismissed instead of being left on screen after
            // recreation.
            if (ResourceUtils.hasText(_lastShowedDialogTag)) {
                Fragment dialog = getSupportFragmentManager().findFragmentByTag(_lastShowedDialogTag);
                if (dialog != null && dialog instanceof DialogHandle) {
                    Logger.debug(TAG, "onViewCreated, destroying dialog: " + _lastShowedDialogTag);
                    ((DialogHandle) dialog).dismiss();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug(TAG, "onCreateOptionsMenu, mMenu: " + menu);
        // The menu provides the notes action that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.scan_result, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Adds nothing beyond the base class.
        super.onDestroy();
    }

    /**
     * The notes action opens an input dialog prefilled with the current note. It returns true even
     * when no entity is loaded, in which case no dialog is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            switch (item.getItemId()) {
                case R.id.action_notes:
                    if (_scanResult != null) {
                        MessageDialog
                                .showInput(
                                        getSupportFragmentManager(),
                                        getString(R.string.notes),
                                        _scanResult.getNote(),
                                        true,
                                        new ResultReceiver(null) {
                                            @Override
                                            protected void onReceiveResult(int resultCode, Bundle data) {
                                                // Only the positive button saves. The text is read
                                                // under "bundle_ret_key_input_string".
                                                if (resultCode == Dialog.BUTTON_POSITIVE) {
                                                    try {
                                                        String noteText = data
                                                                .getString("bundle_ret_key_input_string");
                                                        Logger.info(TAG, "saving note: " + noteText);
                                                        // Notes are always written to the database, unlike
                                                        // fetched info, which respects the history
                                                        // preference. Setting the flag makes onBackPressed
                                                        // report the change.
                                                        _scanResult.setNote(noteText);
                                                        SDApplication
                                                                .getInstance()
                                                                .getDatabase()
                                                                .createOrUpdate(_scanResult);
                                                        _isModelChanged = true;
                                                        updateNotes();
                                                    } catch (Exception ex) {
                                                        Logger.error(TAG,
                                                                "Error while saving note: "
                                                                        + ex.getMessage(),
                                                                ex);
                                                    }
                                                }
                                            }
                                        });
                    }
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the dialog tag and the changed flag under the same keys that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        Log.d(TAG, "onSaveInstanceState, outState: " + bundle);
        super.onSaveInstanceState(bundle);
        bundle.putString("last_showed_dialog_tag", _lastShowedDialogTag);
        bundle.putBoolean("is_entity_changed", _isModelChanged);
    }
}
