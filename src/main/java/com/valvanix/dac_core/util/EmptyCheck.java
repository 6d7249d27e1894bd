/*
 * Null-or-empty checks for strings, char sequences and arrays.
 */
package com.valvanix.dac_core.util;

@SuppressWarnings("unused")
public class EmptyCheck {
    public static boolean isEmpty(CharSequence txt) {
        return txt == null || txt.length() == 0;
    }

    public static boolean isEmpty(String str) {
        return isEmptyOrBlank(str, false);
    }

    public static boolean isEmptyOrBlank(String str, boolean allowBlank) {
        // With allowBlank set, whitespace-only strings also count as empty: "  " gives true with
        // allowBlank and false without.
        return str == null || (allowBlank ? str.trim().length() == 0 : str.length() == 0);
    }

    public static boolean isEmpty(Object[] vals) {
        return vals == null || vals.length == 0;
    }
}
