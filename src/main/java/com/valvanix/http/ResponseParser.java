/*
 * Converts a response body into a typed result and may throw IOException while reading.
 */
package com.valvanix.http;

import okhttp3.ResponseBody;

import java.io.IOException;

public interface ResponseParser<T> {
    T parse(ResponseBody response) throws IOException;
}
