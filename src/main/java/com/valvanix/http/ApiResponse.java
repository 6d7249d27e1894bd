/*
 * Callback whose public fields ApiRequester fills with the raw response details before invoking
 * it.
 */
package com.valvanix.http;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import com.valvanix.dac_core.common.callback.Callback;

public abstract class ApiResponse<T> implements Callback<T> {
    public int code;
    public String message;
    public String url;
    public Headers headers;
    public ResponseBody body;
}
