/*
 * Turns the raw text of a scanned code into display HTML and into the single values other code
 * reads, choosing the parse by the ResultType of a ScanResultEntity. getDisplayText dispatches on
 * that type. Contact and transfer payloads go through splitContent and appendLabeledFields.
 * E-mail, Wi-Fi, bitcoin and calendar payloads are parsed into fixed-order arrays, and
 * buildFieldsHtml pairs each slot with the string resource at the same position. Most single-value
 * lookups end in findFieldWithSeparator, which can also decode quoted-printable values. The only
 * shared state is the lazily built iCal date format, used by the calendar display path.
 */
package com.valvanix.scandroid;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.util.EmptyCheck;
import com.valvanix.dac_core.util.HtmlUtils;
import com.valvanix.dac_core.util.ResourceUtils;
import com.valvanix.scandroid.data.GABookItems;
import com.valvanix.scandroid.data.ResultType;
import com.valvanix.scandroid.data.ScanResultEntity;
import com.valvanix.scandroid.pro.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Parsing the ScanResult content.
 */
public class ScanResultParser {

    /**
     * Log tag for every Logger call here; loadImage adds a suffix to it for its Picasso callbacks.
     */
    private static final String TAG = ScanResultParser.class.getSimpleName();

    /**
     * Matches "smsto:", an optional plus, digits, a colon and at least one more character, so a
     * number with no message body does not match.
     */
    public static final Pattern SMS_PATTERN = Pattern.compile("^smsto:\\+?\\d+:.+$");
    /**
     * Matches "tel:" followed by an optional plus and digits only; spaces or dashes in the number
     * make it fail.
     */
    public static final Pattern TEL_PATTERN = Pattern.compile("^tel:\\+?\\d+$");
    /**
     * Accepts http or https Play Store links for the five listed sections, requiring an id query
     * parameter either directly after "details?" or after any other path.
     */
    public static final Pattern PLAY_STORE_PATTERN = Pattern.compile("^https?:\\/\\/play\\.google\\.com\\/store\\/(apps|music|movies|books|newsstand)\\/(details\\?id=.+|.*\\?id=.+)$");
    /**
     * Matches exactly thirteen digits whose first three are 978.
     */
    public static final Pattern ISBN_PATTERN = Pattern.compile("^978\\d{10}$");


    /**
     * Convert the format integer to string.
     */
    public static String getFormatName(final int format) {
        // Maps each listed integer to its name; any value without a case, negative ones included,
        // gives "Unknown" instead of throwing.
        switch (format) {
            case 0:
                return "NONE";
            case 1:
                return "PARTIAL";
            case 8:
                return "EAN_8";
            case 9:
                return "UPCE";
            case 10:
                return "ISBN_10";
            case 12:
                return "UPCA";
            case 13:
                return "EAN_13";
            case 14:
                return "ISBN_13";
            case 25:
                return "I_25";
            case 34:
                return "DATABAR";
            case 35:
                return "DATABAR_EXP";
            case 38:
                return "CODABAR";
            case 39:
                return "CODE_39";
            case 57:
                return "PDF_417";
            case 64:
                return "QR_CODE";
            case 93:
                return "CODE_93";
            case 128:
                return "CODE_128";
            default:
                return "Unknown";
        }
    }

    /**
     * Format the date with date, year and time.
     *
     * @param context Context
     * @param date    Date to format
     * @return Date as string
     */
    public static String formatDate(final Context context, final Date date) {
        // The three flags together make the platform print the date with its year and the time of
        // day, in the conventions of the given context; date must not be null.
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Get the fields as html.
     */
    private static String buildFieldsHtml(final Context context, final String[] fields, final int... labelIdentifiers) {
        // An empty builder is what callers get back when fields is null or empty.
        final StringBuilder html = new StringBuilder();

        // parseEvent can return null, and the calendar branch of getDisplayText passes that
        // straight here, so null must mean empty output.
        if (fields != null && fields.length > 0) {

            // The index ties each field to the label at the same position, so callers must pass
            // labels in the same order as their array.
            for (int analyzedIndex = 0; analyzedIndex < fields.length; analyzedIndex++) {
                final String field = fields[analyzedIndex];

                // Only continue if labelIdentifiers has enough entries and the current field is not empty
                if (!ResourceUtils.hasText(field) || labelIdentifiers.length - 1 < analyzedIndex) {
                    continue;
                }

                // Every field after the first is preceded by a line break; the first slot never
                // gets one.
                if (analyzedIndex != 0) {
                    html.append("<br />");
                }

                // The label comes from resources and is bolded, while the value is HTML-escaped,
                // so characters such as < or & in scanned text cannot become markup.
                html.append(HtmlUtils.bold(context.getString(labelIdentifiers[analyzedIndex])));
                html.append(":");
                html.append("&nbsp;");
                html.append(TextUtils.htmlEncode(field));
            }
        }

        // For a Wi-Fi array of four entries with three labels, the fourth (hidden flag) is dropped
        // by the length check above.
        return html.toString();
    }

    /**
     * Get the display text of a given scan result.
     */
    public static String getDisplayText(ScanResultEntity scanResultEntity, final Context context) {
        // A null entity yields an empty string rather than null.
        String result = "";
        if (scanResultEntity != null) {
            switch (scanResultEntity.getResultType()) {
                case EMAIL_WC3:
                case EMAIL_MATMSG:
                case EMAIL_SMTP: {
                    // extractFields always returns three entries in the order to, subject, body,
                    // matching the three labels below.
                    final String[] fields = extractFields(scanResultEntity);
                    result = buildFieldsHtml(context, fields, R.string.email, R.string.subject, R.string.content);
                    break;
                }
                case CONTACT_MECARD: {
                    final StringBuilder html = new StringBuilder();

                    // Build the fields for HTML
                    appendLabeledFields(context, splitContent(scanResultEntity), html, ContactLabels.contactLabels);

                    result = html.toString();
                    break;
                }
                case CONTACT_VCARD_2_1:
                case CONTACT_VCARD_3_0:
                case CONTACT_VCARD_4_0: {
                    final StringBuilder html = new StringBuilder();
                    // vCard types always get a non-null array from splitContent, so the loop below
                    // can index it directly.
                    final String[] fields = splitContent(scanResultEntity);

                    // Skip the 'N' field if an 'FN' field is available
                    int posFn = -1;
                    // Only the last FN and last N line positions are kept if several exist.
                    int posName = -1;
                    for (int count = 0; count < fields.length; count++) {
                        if (fields[count].startsWith("FN:")) {
                            posFn = count;
                        } else if (fields[count].startsWith("N:")) {
                            posName = count;
                        }
                    }
                    // Nulling the N entry hides it, because appendLabeledFields skips null
                    // entries; N stays when no FN line exists.
                    if (posName != -1 && posFn != -1) {
                        fields[posName] = null;
                    }

                    // Entries that start with no known prefix are still shown, escaped and
                    // unlabeled.
                    appendLabeledFields(context, fields, html, ContactLabels.vcardLabels);

                    result = html.toString();
                    break;
                }
                case SPD: {
                    final StringBuilder html = new StringBuilder();

                    // Build the fields for HTML
                    appendLabeledFields(context, splitContent(scanResultEntity), html,
                            ContactLabels.transferLabels);

                    result = html.toString();
                    break;
                }
                case WIFI: {
                    // A payload not starting with "WIFI:" yields four nulls, which buildFieldsHtml
                    // skips, giving an empty string.
                    final String[] fields = parseWifiFields(scanResultEntity.getData());
                    result = buildFieldsHtml(context, fields, R.string.type, R.string.ssid, R.string.password);
                    break;
                }
                case PHONE: {
                    // Only a lowercase "tel:" is removed; any other text is shown as scanned.
                    result = ScanResultParser.stripTelPrefix(scanResultEntity.getData());
                    break;
                }
                case SMS: {
                    final String[] fields = parseSmsFields(scanResultEntity.getData());
                    // Both slots are never null, so a payload that is not smsto: shows just " - ".
                    result = fields[0] + " - " + fields[1];
                    break;
                }
                case BIP_0021: {
                    // Fields arrive as address, amount, label, message, the order of the four
                    // labels.
                    final String[] fields = parseBitcoinFields(scanResultEntity.getData());
                    result = buildFieldsHtml(context, fields, R.string.address, R.string.amount, R.string.label, R.string.message);
                    break;
                }
                case EVENT_ICAL: {
                    // fields is null when the data lacks a BEGIN:VEVENT ... END:VEVENT block in
                    // that order.
                    final String[] fields = parseEvent(scanResultEntity);
                    if (fields != null) {

                        // Format start and end time for display
                        if (ResourceUtils.hasText(fields[1])) {
                            // The iCal format expects the UTC form with a trailing Z; a start like
                            // "DTSTART;TZID=X:..." keeps its raw text because the parse fails and
                            // is only logged.
                            try {
                                // Index 1 holds the start and index 2 the end, per the array order
                                // parseEvent returns.
                                fields[1] = ScanResultParser.formatDate(context, ScanResultParser.getIcalDateFormat().parse(fields[1]));
                            } catch (ParseException pe) {
                                Logger.verbose(TAG, pe);
                            }
                        }
                        if (ResourceUtils.hasText(fields[2])) {
                            try {
                                fields[2] = ScanResultParser.formatDate(context, ScanResultParser.getIcalDateFormat().parse(fields[2]));
                            } catch (ParseException pe) {
                                Logger.verbose(TAG, pe);
                            }
                        }

                        // Display organizer name instead of e-mail address
                        if (ResourceUtils.hasText(fields[5])) {
                            // Each helper reparses the whole event; the name wins over the e-mail,
                            // and if neither is found the raw organizer text stays.
                            final String organizerName = getOrganizerName(scanResultEntity);
                            if (organizerName != null) {
                                fields[5] = organizerName;
                            } else {
                                final String email = getOrganizerEmail(scanResultEntity);
                                if (email != null) {
                                    fields[5] = email;
                                }
                            }
                        }
                    }
                    // Six labels for the six slots of parseEvent, in the same order.
                    result = buildFieldsHtml(context, fields, R.string.summary, R.string.from, R.string.to,
                            R.string.description, R.string.location, R.string.organizer);
                    break;
                }

                default:
                    // Types without a case are shown exactly as scanned, unescaped.
                    result = scanResultEntity.getData();
                    break;
            }
        }

        // Only the empty-string default and the PHONE branch can return something other than built
        // text; PHONE returns null if the data is null.
        return result;
    }

    /**
     * Looks up one contact field by prefix, using the plain colon form for MECARD and the
     * parameter-aware colon lookup for vCard; every other type, and a missing field, gives null.
     * scanResult must not be null.
     */
    public static String getFieldValue(ScanResultEntity scanResult, String prefix) {
        String result = null;
        switch (scanResult.getResultType()) {
            case CONTACT_MECARD: {
                result = findField(splitContent(scanResult), prefix);
                break;
            }
            case CONTACT_VCARD_2_1:
            case CONTACT_VCARD_3_0:
            case CONTACT_VCARD_4_0: {
                result = findFieldWithSeparator(splitContent(scanResult), prefix, ':');
                break;
            }
        }
        return result;
    }

    /**
     * Remove the TEL: part.
     */
    public static String stripTelPrefix(final String phone) {
        // "tel:+123" becomes "+123"; null and any other text pass through unchanged.
        return phone != null && phone.startsWith("tel:") ? phone.substring(4) : phone;
    }

    /**
     * Decode a string with the defined encoding.
     */
    private static String urlDecode(String str, final String stringEncoding) {
        // URLDecoder also turns each plus sign into a space, so "a+b%21" becomes "a b!".
        try {
            str = URLDecoder.decode(str, stringEncoding);
        } catch (final UnsupportedEncodingException ex) {
            // On an unknown encoding name the input is returned unchanged after the stack trace is
            // printed.
            ex.printStackTrace();
        }

        return str;
    }

    /**
     * Search in the rawFields if there is a field with the query at the beginning.
     */
    public static String findField(final String[] rawFields, final String query) {
        // The NUL character tells findFieldWithSeparator to skip separator search and cut one
        // character after the query.
        return findFieldWithSeparator(rawFields, query, '\0');
    }

    /**
     * Search in the rawFields if there is a field with the query at the beginning.
     */
    public static String findFieldWithSeparator(final String[] rawFields, final String query, final char separator) {
        // result is only returned when no field matches, so a miss or a null array gives null.
        String result = null;
        // Each branch below returns from the first trimmed field that starts with query; later
        // matches are never looked at.
        if (rawFields != null) {
            for (final String rawField : rawFields) {
                if (rawField == null) {
                    continue;
                }

                // Trimming removes the stray carriage return left when CRLF text is split on "\n"
                // alone.
                final String field = rawField.trim();
                // This is a plain prefix test, so the order of calls matters: getPhone asks for
                // "TEL;CELL" before the bare "TEL".
                if (field.startsWith(query)) {

                    // Something:Value
                    if (separator == '\0') {
                        // With query "TO" and field "TO:x", the cut starts at index 3 and gives
                        // "x"; the character right after the query is assumed to be the separator.
                        return field.substring(query.length() + 1);
                    }

                    // Something;Parameter1;Parameter2:Value
                    final int separatorPos = field.indexOf(separator);
                    // For "TEL;CELL:123" with query "TEL" and ':' the separator sits at index 8,
                    // so the value is "123".
                    if (separatorPos != -1) {
                        result = field.substring(separatorPos + 1);

                        // Maybe we can decode the content (e.g. QUOTED-PRINTABLE)
                        final String fieldType = field.substring(query.length(), separatorPos);
                        // The text between query and separator holds parameters; for
                        // "TEL;CELL:123" it is ";CELL", and when it is empty the raw value is
                        // returned at once.
                        if (!ResourceUtils.hasText(fieldType)) {
                            return result;
                        }

                        // Parameter names are matched case-insensitively by searching a lowercased
                        // copy.
                        final String fieldTypeLc = fieldType.toLowerCase();
                        // Each parameter value runs from just after "encoding=" (9 chars) or
                        // "charset=" (8 chars) to the next semicolon or the end of the parameter
                        // text.
                        final int posEncoding = fieldTypeLc.indexOf("encoding=");
                        final int posCharset = fieldTypeLc.indexOf("charset=");

                        String charset;
                        String encoding = null;

                        // For ";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8" this gives encoding
                        // "quoted-printable" and charset "utf-8".
                        if (posEncoding != -1) {
                            final int endPos = fieldTypeLc.indexOf(';', posEncoding + 9);
                            encoding = fieldTypeLc.substring(posEncoding + 9,
                                    endPos == -1 ? fieldTypeLc.length() : endPos);
                        }

                        if (posCharset != -1) {
                            final int endPos = fieldTypeLc.indexOf(';', posCharset + 8);
                            charset = fieldTypeLc.substring(posCharset + 8,
                                    endPos == -1 ? fieldTypeLc.length() : endPos);
                        } else {

                            // No charset given, assume UTF-8
                            charset = "UTF-8";
                        }

                        // Only quoted-printable is decoded; any other encoding value leaves the
                        // text as it was scanned.
                        if (encoding != null) {
                            if (encoding.equalsIgnoreCase("QUOTED-PRINTABLE")) {
                                try {
                                    // An unknown charset name or bad encoded text lands in the
                                    // catch, which logs and falls through to return the raw value.
                                    return new QuotedPrintable(Charset.forName(charset)).decodeString(result);
                                } catch (Exception ex) {
                                    Logger.debug(TAG, "Error during decoding, raw: '" + result + "'", ex);
                                }
                            }
                        }

                        return result;
                    }

                    // No separator found
                    return field.substring(query.length() + 1);
                }
            }
        }

        // Reached only when rawFields is null or holds no matching field.
        return result;
    }

    /**
     * Built once on first use and shared by every later caller; it is never reset.
     */
    private static SimpleDateFormat icalDateFormat = null;

    /**
     * Get the ical format.
     */
    public static SimpleDateFormat getIcalDateFormat() {
        // The pattern reads digits for date, a literal T, digits for time and a literal Z, and the
        // UTC zone makes the Z meaningful so parsed dates are absolute instants.
        if (icalDateFormat == null) {
            icalDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            icalDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        return icalDateFormat;
    }

    /**
     * Load an image with Picasso, trying the offline cache first.
     */
    public static void loadImage(final Context context, final String url, final ImageView target) {
        // Null context, null target or a URL without content ends the call with no image request.
        if (context == null || !ResourceUtils.hasContent(url) || target == null) {
            return;
        }

        // The first request reads only Picasso's cache; the empty-pixel drawable is used both
        // while loading and on failure.
        Picasso.with(context).load(url).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.empty_pixel)
                .error(R.drawable.empty_pixel)
                .into(target, new Callback() {
                    @Override
                    public void onSuccess() {
                        Logger.verbose(TAG + "_Picasso", "onSuccess");
                    }

                    @Override
                    public void onError() {
                        // A cache miss triggers a second request with the default network policy,
                        // so the image is fetched from the network only when not cached.
                        Logger.debug(TAG + "_Picasso",
                                "Could not fetch image (probably empty cache)");
                        Picasso.with(context).load(url).placeholder(R.drawable.empty_pixel)
                                .error(R.drawable.empty_pixel).into(target, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                Logger.debug(TAG + "_Picasso", "Could not fetch image");
                            }
                        });
                    }
                });
    }

    /**
     * Add the fields and labels to the supplied StringBuilder.
     */
    private static void appendLabeledFields(final Context c, final String[] fields, final StringBuilder html,
                                            final Map<String, Integer> labelMap) {
        // The no-decode form used by all display branches; values are shown exactly as split.
        appendLabeledFieldsDecoded(c, fields, html, labelMap, false);
    }

    /**
     * Add the fields and labels to the supplied StringBuilder. Prefixes will be removed.
     */
    private static void appendLabeledFieldsDecoded(final Context c, final String[] fields, final StringBuilder html,final Map<String, Integer> labelMap,
                                            final boolean urlDecode) {
        // A null or empty array appends nothing, leaving the builder as it was.
        if (fields != null && fields.length > 0) {
            for (final String field : fields) {
                // Null entries mark fields hidden by the caller, such as a vCard N line superseded
                // by FN.
                if (field == null) {
                    continue;
                }

                boolean labelAppended = false;
                // The first prefix in the map's iteration order that starts the field wins, so
                // overlapping prefixes depend on that order.
                for (final String prefix : labelMap.keySet()) {
                    if (field.startsWith(prefix)) {
                        // The map value is a string resource id, looked up and bolded as the
                        // label.
                        html.append(HtmlUtils.bold(c.getString(labelMap.get(prefix))));
                        html.append(":");
                        html.append("&nbsp;");

                        // The value starts after the first colon, so "ADR;TYPE=home:x" shows "x"
                        // even though the prefix was only "ADR".
                        final int pos = field.indexOf(":");
                        if (pos != -1) {
                            String append = field.substring(pos + 1, field.length());
                            if (urlDecode) {
                                append = urlDecodeUtf8(append);
                            }
                            html.append(TextUtils.htmlEncode(append));
                        } else {
                            // Without a colon the cut skips the prefix and one more character, so
                            // a field equal to its prefix would be cut past its end.
                            html.append(TextUtils.htmlEncode(field.substring(prefix.length() + 1)));
                        }

                        labelAppended = true;
                        break;
                    }
                }
                // Fields with no known prefix are still shown, escaped, so no scanned data
                // disappears.
                if (!labelAppended) {
                    html.append(TextUtils.htmlEncode(field));
                }

                // Every shown field, the last included, ends with a line break.
                html.append("<br />");
            }
        }
    }

    /**
     * Extract the e-mail address, subject and body.
     */
    public static String[] extractFields(final ScanResultEntity scanResult) {
        // Empty defaults keep all three slots non-null when a type supplies no value.
        String to = "";
        String subject = "";
        String body = "";

        // Always returns three entries in the order to, subject, body, which getDisplayText labels
        // by position.
        switch (scanResult.getResultType()) {
            case EMAIL: {
                to = scanResult.getData();
                break;
            }
            case EMAIL_WC3: {
                // Drops the first seven characters; "mailto:x?subject=Hi&body=Yo" leaves
                // "x?subject=Hi&body=Yo".
                to = scanResult.getData().substring(7);
                // Without a question mark the whole remainder is the address and subject and body
                // stay empty.
                final int mailTo = to.indexOf('?');
                if (mailTo != -1) {
                    final String address = to.substring(0, mailTo);
                    // Parameters are split on ampersands; their values are kept encoded, not
                    // URL-decoded.
                    final String[] mailStuff = to.substring(mailTo + 1).split("\\&");
                    if (!EmptyCheck.isEmpty(mailStuff)) {
                        for (final String stuff : mailStuff) {
                            // For "subject=Hi" the eight-character key is cut, giving "Hi";
                            // unknown keys are ignored.
                            if (stuff.startsWith("subject=")) {
                                subject = stuff.substring(8);
                            } else if (stuff.startsWith("body=")) {
                                body = stuff.substring(5);
                            }
                        }
                    }
                    to = address;
                }
                break;
            }
            case EMAIL_MATMSG: {

                // Drops the first seven characters and the last one, so
                // "MATMSG:TO:x;SUB:Hi;BODY:Yo;;" leaves "TO:x;SUB:Hi;BODY:Yo;", split into three
                // parts.
                final String[] stuff = scanResult.getData().substring(7, scanResult.getData().length() - 1)
                        .split(";");

                // findField returns null for a missing key, so unlike other types subject or body
                // can come back null here.
                to = findField(stuff, "TO");
                subject = findField(stuff, "SUB");
                body = findField(stuff, "BODY");

                break;
            }
            case EMAIL_SMTP: {
                // Both markers are searched for anywhere in the data, case-sensitively.
                final int mailTo = scanResult.getData().indexOf("SMTP:");
                // "email subject:" is 14 characters, the offset used below to reach its value.
                final int sub = scanResult.getData().indexOf("email subject:");

                if (mailTo != -1) {
                    // The address runs from after "SMTP:" to the next colon or the end, so
                    // "SMTP:x:email subject:Hi" yields to "x" and subject "Hi".
                    final int mailToEnd = scanResult.getData().indexOf(":", mailTo + 5);
                    to = scanResult.getData().substring(mailTo + 5,
                            mailToEnd == -1 ? scanResult.getData().length() : mailToEnd);
                }
                if (sub != -1) {
                    final int subEnd = scanResult.getData().indexOf(":", sub + 14);
                    subject = scanResult.getData().substring(sub + 14,
                            subEnd == -1 ? scanResult.getData().length() : subEnd);
                }

                break;
            }
            default:
                break;
        }

        // Callers read the three slots by position.
        return new String[]{to, subject, body};
    }

    /**
     * Convenient way to get a json Gson instance.
     */
    public static Gson newGson() {
        // A new default Gson is built on each call, with no custom adapters.
        return new Gson();
    }

    /**
     * Get the name of a contact scan result.
     */
    public static String getContactName(final ScanResultEntity scanResult) {
        // Returns null for non-contact types and when no usable name field is found.
        switch (scanResult.getResultType()) {
            case CONTACT_MECARD: {
                // MECARD names separate parts with commas, so "N:Last,First" becomes "Last First".
                final String name = findField(splitContent(scanResult), "N");
                if (ResourceUtils.hasText(name)) {
                    return name.replace(",", " ");
                }
                break;
            }
            case CONTACT_VCARD_2_1:
            case CONTACT_VCARD_3_0:
            case CONTACT_VCARD_4_0: {
                // FN holds a formatted name, so it is preferred over rebuilding one from N.
                final String[] fields = splitContent(scanResult);

                // Check the 'FN' field
                final String fn = findFieldWithSeparator(fields, "FN", ':');
                // A blank FN falls through to the N lookup.
                if (ResourceUtils.hasText(fn)) {
                    return fn;
                }

                // Check the 'N' field
                final String name = findFieldWithSeparator(fields, "N", ':');
                // vCard N parts are separated by semicolons, so "N:Last;First;;;" becomes "Last
                // First   " with trailing spaces kept.
                if (ResourceUtils.hasText(name)) {
                    return name.replace(";", " ");
                }

                break;
            }
            default:
                break;
        }

        return null;
    }

    /**
     * Fetch address and message inside the SMS message.
     */
    public static String[] parseSmsFields(final String scanResultPayload) {
        // Both slots default to empty strings, never null, so getDisplayText can concatenate them
        // directly.
        String address = "";
        String body = "";

        // The prefix check is case-sensitive, so "SMSTO:" gives two empty strings.
        if (scanResultPayload != null && scanResultPayload.startsWith("smsto:")) {
            // Six characters is the length of "smsto:".
            final String contentString = scanResultPayload.substring(6);
            // Only the first colon splits, so "smsto:123:a:b" gives address "123" and body "a:b".
            final int pos = contentString.indexOf(":");

            if (pos != -1) {
                address = contentString.substring(0, pos);
                body = contentString.substring(pos + 1, contentString.length());
            } else {
                address = contentString;
            }
        }

        return new String[]{address, body};
    }

    /**
     * Get the phone number of the contact.
     */
    public static String getPhone(final ScanResultEntity scanResult) {
        // Returns null for non-contact types and when no number is found.
        String result;
        switch (scanResult.getResultType()) {
            case CONTACT_MECARD: {
                result = getFieldValue(scanResult, "TEL");
                break;
            }
            case CONTACT_VCARD_2_1:
            case CONTACT_VCARD_3_0:
            case CONTACT_VCARD_4_0: {
                final String[] fields = splitContent(scanResult);
                // All four lookups run before choosing; the plain "TEL" lookup also matches typed
                // lines and returns the first TEL line of any type.
                final String cell = findFieldWithSeparator(fields, "TEL;CELL", ':');
                final String home = findFieldWithSeparator(fields, "TEL;HOME", ':');
                final String work = findFieldWithSeparator(fields, "TEL;WORK", ':');
                final String tel = findFieldWithSeparator(fields, "TEL", ':');

                // Priority is cell, then home, then work, then the first TEL line.
                if (ResourceUtils.hasText(cell)) {
                    result = cell;
                } else if (ResourceUtils.hasText(home)) {
                    result = home;
                } else if (ResourceUtils.hasText(work)) {
                    result = work;
                } else if (ResourceUtils.hasText(tel)) {
                    result = tel;
                } else {
                    result = null;
                }

                break;
            }
            default:
                result = null;
                break;
        }

        return result;
    }

    /**
     * Get the e-mail address of the contact.
     */
    public static String getEmail(final ScanResultEntity scanResult) {
        // getFieldValue reads the MECARD and vCard forms and gives null for other types.
        return getFieldValue(scanResult, "EMAIL");
    }

    /**
     * Parse the content of a WIFI scan result.
     */
    public static String[] parseWifiFields(final String content) {

        // All four slots stay null unless their token appears.
        String type = null;
        String ssid = null;
        String password = null;
        String hidden = null;

        // The check is case-sensitive; anything else returns four nulls.
        if (content != null && content.startsWith("WIFI:")) {
            // Java's split drops trailing empty strings, so the closing ";;" of
            // "WIFI:T:WPA;S:Net;P:pw;;" adds no entries.
            final String[] fields = content.substring(5).split(";");
            for (final String field : fields) {

                // Every field is marked like that <type>:<value>
                final String token = field.substring(0, 1);
                // Skips the one-letter token and the colon; "S:Net" yields token "S" and value
                // "Net".
                String value = field.substring(2, field.length());

                if (value != null) {
                    value = value.trim();
                }

                // Remove " " or ' '
                if ((ResourceUtils.hasText(value) && value.startsWith("\"") && value.endsWith("\""))
                        || (value.startsWith("'") && value.endsWith("'"))) {
                    // Strips one pair of matching outer quotes, so "\"Net\"" becomes "Net".
                    value = value.substring(1, value.length() - 1);
                }

                // Tokens are case-sensitive single letters; unknown ones are ignored, and a
                // repeated token keeps the last value.
                switch (token) {
                    case "T":
                        type = value;
                        break;
                    case "S":
                        ssid = value;
                        break;
                    case "P":
                        password = value;
                        break;
                    case "H":
                        hidden = value;
                        break;
                    default:
                        break;
                }
            }
        }

        // Order is type, ssid, password, hidden; getDisplayText labels only the first three.
        return new String[]{type, ssid, password, hidden};
    }

    /**
     * Get all bitcoin parameters.
     */
    public static String[] parseBitcoinFields(final String content) {
        // All four slots stay null unless the scheme matches and the parameter is present; content
        // itself must not be null.
        String address = null;
        String amount = null;
        String label = null;
        String message = null;

        // The scheme check ignores case, while parameter names below are matched case-sensitively.
        if (content.toLowerCase().startsWith("bitcoin:")) {
            // A semicolon before the query ends the address at the semicolon, otherwise the
            // question mark or the end of text does.
            final int questionMarkPos = content.indexOf('?');
            final int semicolonPos = content.indexOf(';');
            int addressEndPos;
            if (semicolonPos != -1) {
                addressEndPos = semicolonPos;
            } else {
                addressEndPos = questionMarkPos != -1 ? questionMarkPos : content.length();
            }

            // Eight characters is the length of "bitcoin:"; "bitcoin:ADDR?amount=1.5&label=A%20B"
            // gives address "ADDR".
            address = content.substring(8, addressEndPos);

            // We have additional information
            if (questionMarkPos != -1) {
                // Parameters are split on ampersands; unknown keys are ignored.
                final String[] keyValues = content.substring(questionMarkPos + 1).split("\\&");
                if (!EmptyCheck.isEmpty(keyValues)) {
                    for (final String keyValue : keyValues) {
                        if (keyValue.startsWith("amount=")) {
                            amount = keyValue.substring(7);
                        } else if (keyValue.startsWith("label=")) {
                            // Label and message are URL-decoded as UTF-8, so "A%20B" becomes "A
                            // B"; amount is kept as the raw text, here "1.5".
                            label = urlDecodeUtf8(keyValue.substring(6));
                        } else if (keyValue.startsWith("message=")) {
                            message = urlDecodeUtf8(keyValue.substring(8));
                        }
                    }
                }
            }
        }

        // Order is address, amount, label, message.
        return new String[]{address, amount, label, message};
    }

    /**
     * Try to create a google book item.
     */
    public static GABookItems.VolumeInfo parseBookItem(final String json) {
        // Blank or null input returns null without invoking Gson.
        if (ResourceUtils.hasText(json)) {
            try {
                // Gson maps the JSON object straight onto VolumeInfo; unknown keys are ignored by
                // Gson's default behavior.
                return ScanResultParser.newGson().fromJson(json, GABookItems.VolumeInfo.class);
            } catch (Exception ex) {
                // Any parse failure is logged with the input and becomes a null result.
                Logger.warn(TAG, "Error while parsing from json: " + json);
            }
        }
        return null;
    }

    /**
     * Extract the e-mail address of an ical event.
     */
    public static String getOrganizerEmail(final ScanResultEntity scanResult) {
        // Non-event types return null.
        if (scanResult.getResultType() == ResultType.EVENT_ICAL) {
            // The event is parsed from scratch on each call; slot 5 is the organizer value.
            final String[] event = parseEvent(scanResult);
            if (event != null && event.length >= 6 && ResourceUtils.hasText(event[5])) {
                // The marker is matched case-sensitively; for "CN=Name:MAILTO:x" it is found at
                // index 8.
                final int mailtoPos = event[5].indexOf("MAILTO:");
                if (mailtoPos != -1) {

                    // The address runs to the next colon or the end, so the example yields "x".
                    final int mailtoEndPos = event[5].indexOf(":", mailtoPos + "MAILTO:".length());
                    String mailto = event[5].substring(mailtoPos + "MAILTO:".length(),
                            mailtoEndPos == -1 ? event[5].length() : mailtoEndPos);

                    if (mailto != null) {
                        mailto = mailto.trim();
                    }
                    // A blank address after trimming gives null.
                    if (ResourceUtils.hasText(mailto)) {
                        return mailto;
                    }
                }

            }
        }

        return null;
    }

    /**
     * Extract the name of the organizer in an ical event.
     */
    public static String getOrganizerName(final ScanResultEntity scanResult) {
        if (scanResult.getResultType() == ResultType.EVENT_ICAL) {
            final String[] event = parseEvent(scanResult);
            if (event != null && event.length >= 6 && ResourceUtils.hasText(event[5])) {
                // Without a CN parameter there is no name, and getDisplayText then falls back to
                // the e-mail.
                final int cnPos = event[5].indexOf("CN=");
                if (cnPos == -1) {
                    return null;
                }

                // The name runs from after "CN=" to the next colon, so "CN=Name:MAILTO:x" yields
                // "Name".
                final int unPosEnd = event[5].indexOf(":", cnPos + "CN=".length());
                String name = event[5].substring(cnPos + "CN=".length(),
                        unPosEnd == -1 ? event[5].length() : unPosEnd);

                // Remove " " or ' '
                if (name != null) {
                    // Strips a surrounding pair of double quotes, or of single quotes when the
                    // name has more than two characters.
                    name = name.trim();
                    if (name.startsWith("\"") && name.endsWith("\"")
                            || name.startsWith("'") && name.endsWith("'") && name.length() > 2) {
                        name = name.substring(1, name.length() - 1);
                    }
                }

                // A blank name after trimming and unquoting gives null.
                if (ResourceUtils.hasText(name)) {
                    return name;
                }
            }
        }

        return null;
    }

    /**
     * Decode with UTF-8.
     */
    private static String urlDecodeUtf8(String value) {
        // UTF-8 is passed by name, so the unsupported-encoding fallback in urlDecode does not
        // apply on a standard JVM.
        return ScanResultParser.urlDecode(value, "UTF-8");
    }

    /**
     * Extract the url from the content.
     */
    public static String getUrl(final ScanResultEntity scanResult) {
        // Both contact branches delegate to getFieldValue, which picks the MECARD or vCard lookup;
        // other types give null.
        String url;
        switch (scanResult.getResultType()) {
            case CONTACT_MECARD:
                // splitContent has already turned MECARD's escaped colons back into plain colons,
                // so the value after "URL:" comes back whole.
                url = getFieldValue(scanResult, "URL");
                break;
            case CONTACT_VCARD_2_1:
            case CONTACT_VCARD_3_0:
            case CONTACT_VCARD_4_0:
                url = getFieldValue(scanResult, "URL");
                break;
            default:
                url = null;
        }

        return url;
    }

    /**
     * Split the content of a scan result into fields.
     */
    public static String[] splitContent(final ScanResultEntity scanResult) {
        // Only contact and SPD types get an array; every other type returns null.
        String[] fields;
        // Outer whitespace is trimmed first so the fixed offsets below line up with the payload
        // markers.
        String content = scanResult.getData().trim();

        // scanResult and its data must not be null.
        switch (scanResult.getResultType()) {
            case CONTACT_MECARD: {
                // Drops seven leading characters and the last one, then splits on semicolons;
                // "MECARD:N:A;TEL:1;;" becomes ["N:A", "TEL:1"].
                fields = content.substring(7, content.length() - 1).split(";");
                for (int count = 0; count < fields.length; count++) {
                    fields[count] = fields[count].replaceAll("\\\\:", ":");
                }
                break;
            }
            case CONTACT_VCARD_2_1:
            case CONTACT_VCARD_3_0:
            case CONTACT_VCARD_4_0: {

                // Get content between
                content = content.substring(11, content.length() - 9).trim();

                // Remove possible version information
                content = content.replaceFirst("VERSION:\\d\\.\\d", "");

                // Get field for field
                fields = content.split("\n");
                // The widths 11 and 9 match the lengths of "BEGIN:VCARD" and "END:VCARD"; after
                // the first VERSION line is removed an empty entry can remain, and lines keep any
                // carriage returns.
                break;
            }
            case SPD: {
                // The eight-character header is removed only when present, so payloads without it
                // are split as a whole.
                if (content.startsWith("SPD*1.0*")) {
                    content = content.substring(8);
                }
                // SPD fields are separated by asterisks; the header removal keeps its own
                // asterisks from producing extra fields.
                fields = content.split("\\*");
                break;
            }
            default:
                // Callers such as appendLabeledFields and findFieldWithSeparator accept null and
                // treat it as no fields.
                fields = null;
                break;
        }

        return fields;
    }

    /**
     * Parse the content of a scanned geo-message.
     */
    public static double[] parseGeo(final ScanResultEntity scanResult) {
        // Non-GEO types return null; GEO always returns a two-element array.
        double[] latitudeLongitude = null;
        if (scanResult.getResultType() == ResultType.GEO) {
            latitudeLongitude = new double[2];
        } else {
            return latitudeLongitude;
        }

        // The first four characters are skipped, and anything from "?q=" on is ignored.
        String lat = null;
        String lng = null;

        // Get the query string if it exists
        String geoQuery;
        // For "geo:1.5,2.5?q=x" the query marker sits at index 11, so the coordinate text is
        // "1.5,2.5".
        final int questionPosition = scanResult.getData().indexOf("?q=");
        if (questionPosition != -1) {
            geoQuery = scanResult.getData().substring(4, questionPosition);
        } else {
            geoQuery = scanResult.getData().substring(4);
        }

        // Find latitude and longitude
        final int delimiterPos = geoQuery.indexOf(',');
        // Without a comma both coordinates stay 0.0.
        if (delimiterPos != -1) {
            lat = geoQuery.substring(0, delimiterPos).trim();
            lng = geoQuery.substring(delimiterPos + 1).trim();

            // Double.parseDouble throws NumberFormatException for non-numeric parts, and that
            // exception reaches the caller.
            latitudeLongitude[0] = Double.parseDouble(lat);
            latitudeLongitude[1] = Double.parseDouble(lng);
        }

        return latitudeLongitude;
    }

    /**
     * Parse the content of an ical event.
     */
    public static String[] parseEvent(final ScanResultEntity scanResult) {
        // Non-event types return null, which callers check before indexing.
        if (scanResult.getResultType() != ResultType.EVENT_ICAL) {
            return null;
        }

        // Get between BEGIN:VEVENT and END:VEVENT
        String summary = null;
        // Slots not found in the event stay null.
        String start = null;
        String end = null;
        String description = null;
        String location = null;
        String organizer = null;

        // Only the first event block is read; both markers are matched case-sensitively.
        final int startPos = scanResult.getData().indexOf("BEGIN:VEVENT");
        final int endPos = scanResult.getData().indexOf("END:VEVENT");

        // Missing markers, or an end marker before the start, give null instead of an array.
        if (startPos != -1 && endPos != -1 && endPos > startPos) {

            // Only the text between the markers is split into lines, so lines outside the block
            // are never searched.
            final String eventString = scanResult.getData().substring(startPos + "BEGIN:VEVENT".length(), endPos)
                    .trim();

            // Split into lines
            final String[] eventFields = eventString.split("\n");

            // The colon lookup skips parameters, so "DTSTART;TZID=X:value" gives "value".
            summary = findFieldWithSeparator(eventFields, "SUMMARY", ':');
            start = findFieldWithSeparator(eventFields, "DTSTART", ':');
            end = findFieldWithSeparator(eventFields, "DTEND", ':');
            description = findFieldWithSeparator(eventFields, "DESCRIPTION", ':');
            location = findFieldWithSeparator(eventFields, "LOCATION", ':');

            // The semicolon lookup keeps parameters such as CN, giving "CN=Name:MAILTO:x" for
            // "ORGANIZER;CN=Name:MAILTO:x", which the organizer name and e-mail helpers rely on.
            organizer = findFieldWithSeparator(eventFields, "ORGANIZER", ';');
            // Falls back to the colon lookup when the first yields nothing usable, such as no
            // ORGANIZER line.
            if (!ResourceUtils.hasContent(organizer)) {
                organizer = findFieldWithSeparator(eventFields, "ORGANIZER", ':');
            }
            // Order is summary, start, end, description, location, organizer; getDisplayText and
            // the organizer helpers index by these positions.
            return new String[]{summary, start, end, description, location, organizer};
        }
        return null;
    }
}
