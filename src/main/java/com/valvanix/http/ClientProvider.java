/*
 * Supplies the OkHttpClient a RequestTask uses when it runs.
 */
package com.valvanix.http;

import okhttp3.OkHttpClient;

public interface ClientProvider {
    OkHttpClient getClient();
}
