package com.valvanix.http;

import okhttp3.MediaType;

public class MediaTypeUtils {

    /**
     * Two nulls count as equal, and exactly one null does not.
     */
    public static boolean areEqual(MediaType o1, MediaType o2) {
        if (o1 == null && o2 == null) {
            return true;

        } else if (o1 == null || o2 == null) {
            return false;

        } else if (o1.a().equals(o2.a())) { // type
            return o1.b().equals(o2.b()); // subtype
        }

        return false;
    }

}
