/*
 * Checks ResultType.detect, which takes raw scan text and a barcode format code and returns a
 * kind. Each case pairs an input with its expected kind. Near misses that must fall back to TEXT
 * sit next to the matching inputs, marking where each rule stops. The last block checks that a
 * stored entity reports UNKNOWN for empty data or format 0, where detect alone gives TEXT for
 * empty data.
 */
package com.valvanix.scandroid.data;

import com.valvanix.dac_core.util.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.valvanix.scandroid.data.ResultType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResultTypeTest {

    private static void detects(ResultType expected, String data, int format) {
        // The data is the failure message, so a failing case names its input.
        assertEquals(data, expected, ResultType.detect(data, format));
    }

    @Test
    public void detectClassifiesEachKindInOrder() {
        detects(PLAY_STORE_URL, "https://play.google.com/store/apps/details?id=a.b", 64);
        // Only the https details link counts as a store URL; an http store path is a plain web
        // URL.
        detects(WEB_URL, "http://play.google.com/store/apps", 64);
        detects(WEB_URL, "www.example.com", 64);
        // Surrounding spaces are ignored, but an address inside other words is TEXT.
        detects(EMAIL, " a@b.com ", 64);
        detects(EMAIL_WC3, "mailto:a@b.com?subject=Hi", 64);
        detects(EMAIL_MATMSG, "MATMSG:TO:a@b.com;SUB:Hi;;", 64);
        detects(EMAIL_SMTP, "SMTP:a@b.com:Hi", 64);
        detects(TEXT, "write to a@b.com", 64);
        detects(SPD, "SPD*1.0*ACC:CZ123*AM:1.00", 64);
        // An SPD payload without ACC is TEXT.
        detects(TEXT, "SPD*1.0*AM:1.00", 64);
        // The bitcoin scheme also matches in upper case.
        detects(BIP_0021, "BITCOIN:1abc?amount=1", 64);
        detects(GEO, "geo:50.087,14.421?q=Prague", 64);
        detects(TEXT, "geo:50,14", 64);
        detects(SMS, "smsto:+420123:hi", 64);
        detects(PHONE, "tel:+420123", 64);
        detects(TEXT, "tel:123 456", 64);
        detects(WIFI, "WIFI:S:net;T:WPA;P:pw;;", 64);
        // A WIFI code of type nopass without a password is TEXT.
        detects(TEXT, "WIFI:S:net;T:nopass;;", 64);
        detects(CONTACT_MECARD, "MECARD:N:Doe;;", 64);
        // A vCard with no VERSION line counts as 2.1.
        detects(CONTACT_VCARD_2_1, "BEGIN:VCARD\nN:Doe\nEND:VCARD", 64);
        detects(CONTACT_VCARD_3_0, "BEGIN:VCARD\nVERSION:3.0\nN:Doe\nEND:VCARD", 64);
        detects(CONTACT_VCARD_4_0, "BEGIN:VCARD\nVERSION:4.0\nN:Doe\nEND:VCARD", 64);
        detects(EVENT_ICAL, "BEGIN:VEVENT\nDTSTART:20200101T100000Z\nEND:VEVENT", 64);
        // A DTSTART after END:VEVENT does not count.
        detects(TEXT, "BEGIN:VEVENT\nEND:VEVENT\nDTSTART:20200101T100000Z", 64);
        // the barcode format decides books and products
        detects(BOOK, "0306406152", 10);
        detects(BOOK, "9780306406157", 14);
        detects(BOOK, "9780306406157", 13);
        detects(PRODUCT, "4006381333931", 13);
        detects(PRODUCT, "96385074", 8);
        detects(PRODUCT, "012345678905", 12);
        detects(PRODUCT, "01234565", 9);
        // The same ISBN digits with format 128 are TEXT, so the kind depends on the format code.
        detects(TEXT, "9780306406157", 128);
        detects(TEXT, "", 13);
        // a stored scan without data or format has no kind
        assertEquals(UNKNOWN, new ScanResultEntity("", 64, 1).getResultType());
        // The entity gives UNKNOWN for empty data or for format 0, while detect gives TEXT for
        // empty data.
        assertEquals(UNKNOWN, new ScanResultEntity("hello", 0, 1).getResultType());
        assertEquals(TEXT, new ScanResultEntity("hello", 64, 1).getResultType());
        assertTrue(ResourceUtils.hasContent("hello"));
        assertFalse(ResourceUtils.hasContent(""));
    }
}
