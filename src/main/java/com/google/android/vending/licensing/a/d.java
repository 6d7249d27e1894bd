/*
 * Parses the raw query of a URI into an ordered list of key/value pairs. The URI entry point reads
 * the raw query, the Scanner overload splits it on '&' and then '=', and the private helper
 * URL-decodes each part, using ISO-8859-1 when no charset name is given.
 */
package com.google.android.vending.licensing.a;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class d {
    private static String a(String string, String charsetName) {
        try {
            return URLDecoder.decode(string, charsetName == null ? "ISO-8859-1" : charsetName);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name is turned into an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public static List<c> a(URI uri, String charsetName) {
        // A null or empty query returns an immutable empty list, so callers must not add to it.
        List<c> result = Collections.emptyList();
        String query = uri.getRawQuery();
        if (query != null && query.length() > 0) {
            result = new ArrayList<>();
            a(result, new Scanner(query), charsetName);
        }
        return result;
    }

    public static void a(List<c> out, Scanner scanner, String charsetName) {
        scanner.useDelimiter("&");
        while (scanner.hasNext()) {
            String[] fields = scanner.next().split("=");
            // Trailing empty fields are dropped by split. For example, "a=1" gives key a and value
            // 1, "a" or "a=" gives a null value, and "=" (zero fields) or "a=1=2" (three fields)
            // throws.
            if (fields.length == 0 || fields.length > 2) {
                throw new IllegalArgumentException("bad parameter");
            }
            String key = a(fields[0], charsetName);
            String value = null;
            if (fields.length == 2) {
                value = a(fields[1], charsetName);
            }
            out.add(new c(key, value));
        }
    }
}
