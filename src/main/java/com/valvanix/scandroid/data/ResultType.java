/*
 * Classifies a scanned string into a content kind, each kind carrying a label string resource and
 * an 18dp icon resource for display. detect trims the text and runs an ordered series of pattern,
 * prefix and substring tests, returning on the first match. The order decides ties: store links
 * are tested before general web URLs, and every content test runs before the numeric barcode
 * format code is used to pick BOOK or PRODUCT. Input that passes nothing, or has no text, becomes
 * TEXT.
 */
package com.valvanix.scandroid.data;

import android.util.Patterns;

import com.valvanix.dac_core.util.GeoUtils;
import com.valvanix.dac_core.util.ResourceUtils;
import com.valvanix.scandroid.ScanResultParser;
import com.valvanix.scandroid.pro.R;

import java.util.regex.Matcher;

public enum ResultType {
    /**
     * Holds -1 for both resources; detect never returns it, and ScanResultEntity gives it only for
     * empty data or a non-positive type.
     */
    UNKNOWN(-1, -1),
    TEXT(R.string.type_text, R.drawable.ic_text_fields_18dp_white),
    EMAIL(R.string.type_mail, R.drawable.ic_mail_outline_18dp_white),
    EMAIL_WC3(R.string.type_mail, R.drawable.ic_mail_outline_18dp_white),
    EMAIL_MATMSG(R.string.type_mail, R.drawable.ic_mail_outline_18dp_white),
    EMAIL_SMTP(R.string.type_mail, R.drawable.ic_mail_outline_18dp_white),
    WEB_URL(R.string.type_uri, R.drawable.ic_link_18dp_white),
    PLAY_STORE_URL(R.string.type_play_store_uri, R.drawable.ic_shop_18dp_white),
    SPD(R.string.type_payment_spd, R.drawable.ic_credit_card_18dp_white),
    BIP_0021(R.string.type_payment_bitcoin, R.drawable.ic_credit_card_18dp_white),
    GEO(R.string.type_geo, R.drawable.ic_place_18dp_white),
    SMS(R.string.type_sms, R.drawable.ic_textsms_18dp_white),
    PHONE(R.string.type_phone, R.drawable.ic_call_18dp_white),
    WIFI(R.string.type_wifi, R.drawable.ic_wifi_18dp_white),
    CONTACT_MECARD(R.string.type_contact, R.drawable.ic_person_18dp_white),
    CONTACT_VCARD_2_1(R.string.type_contact, R.drawable.ic_person_18dp_white),
    CONTACT_VCARD_3_0(R.string.type_contact, R.drawable.ic_person_18dp_white),
    CONTACT_VCARD_4_0(R.string.type_contact, R.drawable.ic_person_18dp_white),
    EVENT_ICAL(R.string.type_event, R.drawable.ic_event_18dp_white),
    BOOK(R.string.type_book, R.drawable.ic_chrome_reader_mode_18dp_white),
    PRODUCT(R.string.type_product, R.drawable.ic_shopping_cart_18dp_white);

    /**
     * Label resource shown for this kind; several mail and contact variants share one label and
     * icon.
     */
    public final int stringRes;
    public final int iconRes;

    ResultType(int stringRes, int iconRes) {
        this.stringRes = stringRes;
        this.iconRes = iconRes;
    }

    /**
     * Needs both the decoded text and the numeric format code; type is read only after every
     * content test has failed.
     */
    public static ResultType detect(String resultData, int type) {

        if (ResourceUtils.hasText(resultData)) {
            String data = resultData.trim();
            // The whole trimmed text lower-cased, used only for the bitcoin prefix, so "BITCOIN:"
            // matches while the other prefixes are case-sensitive.
            String dataStartLower = data.toLowerCase();
            Matcher matcher;

            // Tested before WEB_URL so a store link that both patterns accept is reported as
            // PLAY_STORE_URL.
            if (ScanResultParser.PLAY_STORE_PATTERN.matcher(data).matches())
                return PLAY_STORE_URL;

            if (Patterns.WEB_URL.matcher(data).matches())
                return WEB_URL;

            // matches() accepts only a bare address; find() then looks for an address anywhere,
            // and the prefix chooses the wrapper format. An address with none of the three
            // prefixes falls through to the later tests.
            matcher = Patterns.EMAIL_ADDRESS.matcher(data);
            if (matcher.matches()) {
                return EMAIL;
            } else if (matcher.find()) {
                if (data.startsWith("mailto:"))
                    return ResultType.EMAIL_WC3;
                if (data.startsWith("MATMSG:"))
                    return ResultType.EMAIL_MATMSG;
                if (data.startsWith("SMTP:"))
                    return ResultType.EMAIL_SMTP;
            }

            // Both the "SPD*" prefix and an "ACC:" key anywhere in the text are required.
            if (data.startsWith("SPD*") && data.contains("ACC:"))
                return SPD;

            if (dataStartLower.startsWith("bitcoin:"))
                return BIP_0021;

            if (GeoUtils.GEO_PATTERN.matcher(data).matches())
                return GEO;

            if (ScanResultParser.SMS_PATTERN.matcher(data).matches())
                return SMS;

            if (ScanResultParser.TEL_PATTERN.matcher(data).matches())
                return PHONE;

            // The keys may appear in any order after the prefix, e.g. "WIFI:S:home;T:WPA;P:pw;;"
            // passes, but text without "P:" does not.
            if (data.startsWith("WIFI:") && data.contains("T:") &&
                    data.contains("S:") && data.contains("P:"))
                return WIFI;

            if (data.startsWith("MECARD:") && data.endsWith(";;"))
                return CONTACT_MECARD;

            // The version is chosen by substring; a vCard naming neither 4.0 nor 3.0 counts as
            // 2.1.
            if (data.startsWith("BEGIN:VCARD") && data.endsWith("END:VCARD"))
                return data.contains("VERSION:4.0") ? CONTACT_VCARD_4_0 :
                        data.contains("VERSION:3.0") ? CONTACT_VCARD_3_0 : CONTACT_VCARD_2_1;

            // Only the first occurrence of each marker counts: END must come after BEGIN, and the
            // first DTSTART must lie strictly between them.
            int iBeginEvent = data.indexOf("BEGIN:VEVENT");
            int iEndEvent = data.indexOf("END:VEVENT");
            if ((iBeginEvent != -1) && (iEndEvent != -1) && (iEndEvent > iBeginEvent)) {
                int iStart = data.indexOf("DTSTART");
                if ((iStart != -1) && (iStart > iBeginEvent) && (iStart < iEndEvent))
                    return EVENT_ICAL;
            }

            // type holds the numeric barcode format code of the scan
            if (type == 14 || type == 10)
                return BOOK;

            // With type 13, text matching ISBN_PATTERN is a BOOK and any other text with that code
            // falls through to PRODUCT.
            if (type == 13 && ScanResultParser.ISBN_PATTERN.matcher(data).matches())
                    return BOOK;
            if (type == 13 || type == 8 ||
                    type == 12 || type == 9)
                return PRODUCT;
        }
        // Reached for blank input and for any text that no test above claimed.
        return TEXT;
    }
}
