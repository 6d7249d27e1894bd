package com.valvanix.http;

import okhttp3.OkHttpClient;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class HttpClientFactory {

    /**
     * Returns a builder so callers can add to it before build().
     */
    public static OkHttpClient.Builder createClient(Context ctx) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.b(10, TimeUnit.SECONDS);
        builder.c(10, TimeUnit.SECONDS);
        builder.a(10, TimeUnit.SECONDS);

        builder.a(new LoggingInterceptor());
        builder.a(new RetryInterceptor(ctx));

        return builder;
    }
}
