/*
 * Drives the result screen end to end under Robolectric. Each test stores ScanResultEntity rows in
 * the app database, then opens ScanResultViewActivity with an intent that carries the scan time as
 * "sc_id". It then checks the screen's views, the clipboard, toasts, dialogs and the result the
 * screen finishes with. The @Before step builds MainActivity, forces it enabled and empties the
 * database, so every test starts enabled and from an empty store. One test lays out FlowLayout
 * directly to check how its rows stack.
 */
package com.valvanix.scandroid.ui;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvanix.dac_core.ui.FlowLayout;
import com.valvanix.dac_core.util.AppUtils;
import com.valvanix.scandroid.SDApplication;
import com.valvanix.scandroid.ScanResultParser;
import com.valvanix.scandroid.data.ScanResultEntity;
import com.valvanix.scandroid.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The result screen as ScanFragment and HistoryFragment open it: "sc_id" names a stored scan. */
@RunWith(RobolectricTestRunner.class)
public class ScanResultViewActivityTest {

    /**
     * Epoch milliseconds used both as the stored entity's time and as the "sc_id" extra that picks
     * it; TIME + 1 gives a second, distinct row.
     */
    private static final long TIME = 1577872800000L;

    @Before
    public void licensedMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling first delivers the licence check's posted refusal, so forcing appEnabled
        // afterwards is not undone by it.
        shadowOf(Looper.getMainLooper()).idle();
        main.appEnabled = true;
        main.propagateAppEnabled();
        // Every test starts from an empty database, so the times used below never meet rows left
        // by earlier tests.
        SDApplication.getInstance().getDatabase().deleteAll();
    }

    private static ScanResultViewActivity open(Long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanResultViewActivity.class);
        // A null id leaves the extra out entirely, which the missing-id case relies on.
        if (id != null) intent.putExtra("sc_id", id);
        ScanResultViewActivity activity = Robolectric.buildActivity(ScanResultViewActivity.class, intent).setup().get();
        // Idling runs work posted during setup, such as an error dialog or a toast, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity a, int id) {
        // Non-breaking spaces in the shown text become plain spaces, so expected strings can be
        // written with ordinary spaces.
        return ((TextView) a.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    private static String visibleButtons(Activity a) {
        // The button row is found as the Share button's parent; the cast to Button below fails if
        // that parent holds any other kind of child.
        ViewGroup buttons = (ViewGroup) a.findViewById(R.id.btnShare).getParent();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button b = (Button) buttons.getChildAt(i);
            // Only VISIBLE buttons count, joined with commas in layout order; an empty string
            // means none are shown.
            if (b.getVisibility() == View.VISIBLE) sb.append(sb.length() > 0 ? "," : "").append(b.getText());
        }
        return sb.toString();
    }

    @Test
    public void storedVcardShowsItsFieldsAndButtons() {
        String vcard = "BEGIN:VCARD\nVERSION:3.0\nN:Doe;John\nFN:John Doe\nTEL;CELL:+420555\n"
                + "EMAIL:john@example.com\nURL:www.example.com\nORG:Acme\nEND:VCARD";
        SDApplication.getInstance().getDatabase().createOrUpdate(new ScanResultEntity(vcard, 64, TIME));
        ScanResultViewActivity a = open(TIME);

        assertEquals(R.drawable.ic_person_18dp_white,
                shadowOf(((ImageView) a.findViewById(R.id.imgType)).getDrawable()).getCreatedFromResId());
        assertEquals("Contact", text(a, R.id.txtFormat));
        assertEquals("QR_CODE", text(a, R.id.txtType));
        assertEquals(ScanResultParser.formatDate(a, new Date(TIME)), text(a, R.id.txtTime));
        // FN hides N; each field carries its label
        assertEquals("Name: John Doe\nMobile phone: +420555\nE-mail: john@example.com\n"
                + "Web page: www.example.com\nOrganization: Acme", text(a, R.id.txtData).trim());
        // With copying on by default, opening the card puts its raw vCard text on the clipboard
        // and shows one toast.
        assertEquals("Share,Open,Send e-mail,Add contact,Call,Send SMS", visibleButtons(a));
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(vcard, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // a card holding no mail, web page or phone: no buttons for them; copying turned off
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("pref_key_copy_to_clipboard", false).commit();
        SDApplication.getInstance().getDatabase().createOrUpdate(
                new ScanResultEntity("BEGIN:VCARD\nVERSION:4.0\nFN:Jane\nEND:VCARD", 64, TIME + 1));
        a = open(TIME + 1);
        assertEquals("Name: Jane", text(a, R.id.txtData).trim());
        assertEquals("Share,Add contact", visibleButtons(a));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(vcard, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void buttonRowBelowATallerButtonStartsBelowTheRowAbove() {
        Context context = RuntimeEnvironment.getApplication();
        FlowLayout buttons = new FlowLayout(context);
        // Two 60-wide children cannot share a 100-wide row (60 + 60 > 100), so the second wraps
        // below the first.
        for (int height : new int[]{20, 50}) {
            View button = new View(context);
            button.setLayoutParams(new ViewGroup.LayoutParams(60, height));
            buttons.addView(button);
        }
        buttons.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        buttons.layout(0, 0, 100, buttons.getMeasuredHeight());

        // Converting 2 dp with the test's display density avoids assuming one pixel per dp. The
        // expected top is 20 + spacing, and the total height is 20 + spacing + 50.
        int spacing = (int) AppUtils.dpToPx(context, 2);
        assertEquals(20 + spacing, buttons.getChildAt(1).getTop());
        assertEquals(20 + spacing + 50, buttons.getMeasuredHeight());
    }

    @Test
    public void unknownOrMissingIdShowsLoadingErrorAndNoButtons() {
        // No row has time 42 after setup emptied the database, so loading gives the result error.
        // A missing extra gives the view error instead, and neither case shows any button.
        ScanResultViewActivity a = open(42L);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("There was an error during loading result. Please try again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("", visibleButtons(a));

        a = open(null);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("There was an error during loading view. Please try again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("", visibleButtons(a));
    }

    @Test
    public void noteIsSavedShownAndReportedOnBack() {
        SDApplication.getInstance().getDatabase().createOrUpdate(new ScanResultEntity("hello", 64, TIME));
        ScanResultViewActivity a = open(TIME);
        TextView note = (TextView) a.findViewById(R.id.txtData3);
        // A scan without a note keeps the note view hidden.
        assertEquals(View.GONE, note.getVisibility());

        // clickMenuItem returns true only if the menu holds action_notes; the notes dialog it
        // opens is then read back as the latest dialog.
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_notes));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_input)).setText("bought at the fair");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive button lets the save and the view update finish, so both the
        // screen and the stored row can be checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("bought at the fair", note.getText().toString());
        assertEquals("bought at the fair", SDApplication.getInstance().getDatabase().getByTime(TIME).getNote());

        // Going back after an edit finishes with RESULT_OK, is_entity_changed set and the scan's
        // time under "sc_id".
        a.onBackPressed();
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("is_entity_changed", false));
        assertEquals(TIME, shadow.getResultIntent().getLongExtra("sc_id", 0));
        assertTrue(a.isFinishing());
    }
}
