/*
 * Compares two media types by type and subtype only, ignoring parameters such as charset. Two
 * nulls count as equal; exactly one null does not.
 */
package com.valvanix.http;

import okhttp3.MediaType;

public class MediaTypeUtils {

    public static boolean areEqual(MediaType o1, MediaType o2) {
        if (o1 == null && o2 == null) {
            return true;

        } else if (o1 == null || o2 == null) {
            return false;

        } else if (o1.type().equals(o2.type())) { // type
            return o1.subtype().equals(o2.subtype()); // subtype
        }

        return false;
    }

}
