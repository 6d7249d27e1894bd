/*
 * Pre-parsed media types for HTML and JSON content.
 */
package com.valvanix.http;

import okhttp3.MediaType;

public class MediaTypes {
    public static final MediaType TEXT_HTML = MediaType.parse("text/html");
    public static final MediaType APPLICATION_JSON = MediaType.parse("application/json");
}
