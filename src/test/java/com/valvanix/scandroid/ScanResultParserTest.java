/*
 * Checks how scanned text is parsed into typed fields and how each kind is shown. Each case wraps
 * the raw text in a scan entity with format 64 and time 1. It then either calls a ScanResultParser
 * extractor directly, or renders the result screen's HTML to plain text and compares whole lines.
 * The parsers return String arrays with a fixed field order per kind, using null for a field that
 * a given form lacks. The entity's own display text is a one-line summary.
 */
package com.valvanix.scandroid;

import android.content.Context;

import com.valvanix.dac_core.util.HtmlUtils;
import com.valvanix.scandroid.data.ScanResultEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ScanResultParserTest {

    private static ScanResultEntity qr(String data) {
        // The arguments are the data, the format code and the time.
        return new ScanResultEntity(data, 64, 1);
    }

    /** The text the result screen shows. */
    private static String shown(String data) {
        Context c = RuntimeEnvironment.getApplication();
        // Non-breaking spaces become plain spaces and the ends are trimmed, so the expected
        // strings can use ordinary spaces.
        return HtmlUtils.htmlToText(ScanResultParser.getDisplayText(qr(data), c)).replace('\u00a0', ' ').trim();
    }

    @Test
    public void emailForms() {
        // The fields are address, subject and body. A bare address leaves the other two empty.
        assertArrayEquals(new String[]{"a@b.com", "", ""}, ScanResultParser.extractFields(qr("a@b.com")));
        assertArrayEquals(new String[]{"a@b.com", "Hi", "See you"},
                ScanResultParser.extractFields(qr("mailto:a@b.com?subject=Hi&body=See you")));
        // MATMSG without a BODY part gives null for the body, not an empty string.
        assertArrayEquals(new String[]{"a@b.com", "Hi", null},
                ScanResultParser.extractFields(qr("MATMSG:TO:a@b.com;SUB:Hi;;")));
        assertArrayEquals(new String[]{"a@b.com", "Lunch", ""},
                ScanResultParser.extractFields(qr("SMTP:a@b.com:email subject:Lunch")));
        // The body <b> is shown as written rather than read as a tag.
        assertEquals("E-mail: a@b.com\nSubject: Hi\nContent: <b>", shown("MATMSG:TO:a@b.com;SUB:Hi;BODY:<b>;;"));
        assertEquals("a@b.com", qr("mailto:a@b.com?subject=Hi").getDisplayText());
    }

    @Test
    public void contactFields() {
        ScanResultEntity mecard = qr("MECARD:N:Doe,John;TEL:123;EMAIL:j@d.com;URL:www.d.com;;");
        // The contact name turns the MECARD comma into a space, while the result screen checked
        // below keeps "Doe,John" as scanned.
        assertEquals("Doe John", ScanResultParser.getContactName(mecard));
        assertEquals("123", ScanResultParser.getPhone(mecard));
        assertEquals("j@d.com", ScanResultParser.getEmail(mecard));
        assertEquals("www.d.com", ScanResultParser.getUrl(mecard));
        assertEquals("Name: Doe,John\nPhone: 123\nE-mail: j@d.com\nWeb page: www.d.com",
                shown("MECARD:N:Doe,John;TEL:123;EMAIL:j@d.com;URL:www.d.com;;"));
        // A card with no EMAIL gives null.
        assertNull(ScanResultParser.getEmail(qr("MECARD:N:Doe;;")));

        // N parts become words; CRLF lines
        ScanResultEntity vcard = qr("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;John;;;\r\nTEL;WORK:3\r\nTEL:4\r\n"
                + "TEL;HOME:2\r\nEMAIL;TYPE=INTERNET:j@d.com\r\nEND:VCARD");
        // Each semicolon of "Doe;John;;;" becomes a space, so the three trailing empty parts leave
        // three trailing spaces.
        assertEquals("Doe John   ", ScanResultParser.getContactName(vcard));
        // TEL;HOME wins over TEL;WORK and over the plain TEL line.
        assertEquals("2", ScanResultParser.getPhone(vcard));
        assertEquals("j@d.com", ScanResultParser.getEmail(vcard));
        assertNull(ScanResultParser.getUrl(vcard));
        // An FN line takes precedence over N for the name.
        assertEquals("John Doe", ScanResultParser.getContactName(qr("BEGIN:VCARD\nN:Doe;John\nFN:John Doe\nEND:VCARD")));
        // phone priority: cell, home, work, then the first TEL line
        assertEquals("1", ScanResultParser.getPhone(qr("BEGIN:VCARD\nTEL;HOME:2\nTEL;CELL:1\nEND:VCARD")));
        assertEquals("3", ScanResultParser.getPhone(qr("BEGIN:VCARD\nTEL:4\nTEL;WORK:3\nEND:VCARD")));
        // Neither VOICE nor FAX is a preferred type, so the first TEL line, 4, is used.
        assertEquals("4", ScanResultParser.getPhone(qr("BEGIN:VCARD\nTEL;VOICE:4\nTEL;FAX:5\nEND:VCARD")));
        // quoted-printable with its charset (vCard 2.1)
        ScanResultEntity qp = qr("BEGIN:VCARD\nVERSION:2.1\nFN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Ji=C5=99=C3=AD Nov=C3=A1k\n"
                + "N;ENCODING=QUOTED-PRINTABLE;CHARSET=ISO-8859-1:M=FCller\nEND:VCARD");
        // FN is decoded as quoted-printable in its stated UTF-8 charset. The N line lists ENCODING
        // before CHARSET and is still decoded in ISO-8859-1, one byte per character.
        assertEquals("Jiří Novák", ScanResultParser.getContactName(qp));
        assertEquals("Jiří Novák", qp.getDisplayText());
        // Reads the N value after the colon that ends its parameters, decoding it according to
        // those parameters.
        assertEquals("Müller", ScanResultParser.findFieldWithSeparator(ScanResultParser.splitContent(qp), "N;", ':'));
    }

    @Test
    public void eventFieldsAndOrganizer() {
        String event = "BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20200101T100000Z\n"
                + "DTEND:20200101T120000Z\nDESCRIPTION:Bring food\nLOCATION:Hall\n"
                + "ORGANIZER;CN=\"Bob B\":MAILTO:bob@x.com\nEND:VEVENT\nEND:VCALENDAR";
        // The order is summary, start, end, description, location, then the organizer line after
        // "ORGANIZER;" with its parameters and address left unparsed.
        assertArrayEquals(new String[]{"Party", "20200101T100000Z", "20200101T120000Z", "Bring food", "Hall",
                "CN=\"Bob B\":MAILTO:bob@x.com"}, ScanResultParser.parseEvent(qr(event)));
        // The name comes from the quoted CN value, and the mail from the part after MAILTO:.
        assertEquals("Bob B", ScanResultParser.getOrganizerName(qr(event)));
        assertEquals("bob@x.com", ScanResultParser.getOrganizerEmail(qr(event)));
        Context c = RuntimeEnvironment.getApplication();
        // Times ending in Z are read as UTC. 20200101T100000Z is 1577836800 s for the start of the
        // day plus 36000 s, giving 1577872800000 ms. The end, two hours later, is 1577880000000
        // ms.
        assertEquals("Summary: Party\nFrom: " + ScanResultParser.formatDate(c, new Date(1577872800000L))
                + "\nTo: " + ScanResultParser.formatDate(c, new Date(1577880000000L))
                + "\nDescription: Bring food\nLocation: Hall\nOrganizer: Bob B", shown(event));
        // The display text of an event is its summary.
        assertEquals("Party", qr(event).getDisplayText());

        // no CN: the address is shown; a local time stays as written; no organizer: no mail
        String plain = "BEGIN:VEVENT\nDTSTART:20200101T100000\nORGANIZER:MAILTO:ann@x.com\nEND:VEVENT";
        // This event has no VCALENDAR wrapper and is still parsed. Absent fields produce no lines.
        assertEquals("From: 20200101T100000\nOrganizer: ann@x.com", shown(plain));
        assertNull(ScanResultParser.getOrganizerEmail(qr("BEGIN:VEVENT\nDTSTART:20200101T100000Z\nEND:VEVENT")));
    }

    @Test
    public void wifiSmsPaymentsGeo() {
        // The order is type, SSID, password, hidden, whatever the input order of S and T. Quotes
        // around values are removed, and a colon inside a quoted password is kept.
        assertArrayEquals(new String[]{"WPA", "my net", "p:w", "true"},
                ScanResultParser.parseWifiFields("WIFI:S:\"my net\";T:WPA;P:'p:w';H:true;;"));
        // H:false adds no line to the screen.
        assertEquals("Type: WPA\nNetwork name (SSID): net\nPassword: pw", shown("WIFI:T:WPA;S:net;P:pw;H:false;;"));
        assertEquals("net", qr("WIFI:T:WPA;S:net;P:pw;;").getDisplayText());

        // Only the colon after the number splits the text; the message keeps its own colon.
        assertArrayEquals(new String[]{"+420123", "hi: there"}, ScanResultParser.parseSmsFields("smsto:+420123:hi: there"));
        assertEquals("+420123 - hi: there", shown("smsto:+420123:hi: there"));
        assertEquals("+420123", shown("tel:+420123"));

        // The order is address, amount, label, message. %20 and %21 are percent-decoded.
        assertArrayEquals(new String[]{"1Abc", "0.5", "Cafe bill", "Thanks!"},
                ScanResultParser.parseBitcoinFields("bitcoin:1Abc?amount=0.5&label=Cafe%20bill&message=Thanks%21"));
        // Absent query parameters come back as null.
        assertArrayEquals(new String[]{"1Abc", null, null, null}, ScanResultParser.parseBitcoinFields("bitcoin:1Abc"));
        // A + in the label reads as a space, and a missing message adds no line.
        assertEquals("Address: 1Abc\nAmount: 0.5\nLabel: Cafe bill", shown("bitcoin:1Abc?amount=0.5&label=Cafe+bill"));
        // Each of SPD's ACC, AM, CC and MSG parts becomes a labelled line.
        assertEquals("Account number: CZ5855\nAmount: 480.50\nCurrency: CZK\nMessage: Rent",
                shown("SPD*1.0*ACC:CZ5855*AM:480.50*CC:CZK*MSG:Rent"));

        // Latitude and longitude are read before the ?, with signs kept, and compared exactly with
        // delta 0.
        assertArrayEquals(new double[]{50.087, -14.421}, ScanResultParser.parseGeo(qr("geo:50.087,-14.421?q=Somewhere")), 0);
        // Without the geo: prefix there is no position.
        assertNull(ScanResultParser.parseGeo(qr("50.087,14.421")));
    }
}
