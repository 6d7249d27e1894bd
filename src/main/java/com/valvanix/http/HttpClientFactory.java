/*
 * Returns an unbuilt OkHttpClient builder with 10-second read, write and connect timeouts and two
 * application interceptors.
 */
package com.valvanix.http;

import okhttp3.OkHttpClient;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class HttpClientFactory {

    public static OkHttpClient.Builder createClient(Context ctx) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.connectTimeout(10, TimeUnit.SECONDS);

        // The logging interceptor is added first, so it wraps retry and logs one request and one
        // final response per call.
        builder.addInterceptor(new LoggingInterceptor());
        builder.addInterceptor(new RetryInterceptor(ctx));

        return builder;
    }
}
