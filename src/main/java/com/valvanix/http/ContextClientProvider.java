/*
 * Builds a new OkHttpClient through HttpClientFactory on every getClient call, so each request
 * gets its own client.
 */
package com.valvanix.http;

import okhttp3.OkHttpClient;

import android.content.Context;

public class ContextClientProvider implements ClientProvider {

    private Context context;

    public ContextClientProvider(Context context) {
        this.context = context;
    }

    @Override
    public OkHttpClient getClient() {
        return HttpClientFactory.createClient(context).build();
    }

}
