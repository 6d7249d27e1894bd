/*
 * OkHttp interceptor that writes a verbose log entry before and after each call. The request entry
 * holds the method, URL, headers and a body summary. The response entry holds the method, URL,
 * status, elapsed milliseconds, headers and up to 1024 bytes of body. Timing spans chain.proceed,
 * so it includes everything downstream, such as retries. The response is returned unchanged. If
 * proceed throws an IOException, it propagates and no response entry is written.
 */
package com.valvanix.http;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

import com.valvanix.dac_core.log.Logger;

import java.io.IOException;
import java.util.Locale;

/**
 * Logs http requests
 */
public class LoggingInterceptor implements Interceptor {

    private static final String TAG = LoggingInterceptor.class.getSimpleName();

    private final boolean logBody;

    public LoggingInterceptor() {
        this(true);
    }

    public LoggingInterceptor(boolean logBody) {
        this.logBody = logBody;
    }

    private String bodyToString(final Request request) {
        try {
            final Request copy;
            String body;

            if (logBody) {
                body = "-";

            } else {
                RequestBody requestBody = request.body();
                // A null body logs "NULL", and a body declared larger than 1024 bytes is skipped.
                // OkHttp reports an unknown length as -1, which passes this check, so such a body
                // is read in full.
                if (requestBody == null) {
                    body = "NULL";

                } else if (requestBody.contentLength() > 1024) {
                    body = "Body too large";

                } else {
                    // The body is written into an in-memory okio Buffer and decoded as UTF-8. An
                    // IOException here becomes a "did not work" message instead of failing the
                    // call.
                    copy = request.newBuilder().build();
                    final Buffer buffer = new Buffer();
                    copy.body().writeTo(buffer);
                    body = buffer.readUtf8();
                }
            }

            return body;
        } catch (final IOException e) {
            return "did not work: " + e.getMessage();
        }
    }

    private String responseBodyToString(Response response) {
        try {
            // peekBody copies at most 1024 bytes without consuming the real body, so the caller
            // can still read the full response.
            return logBody ? "-" : response.peekBody(1024).string();
        } catch (final IOException e) {
            return "did not work: " + e.getMessage();
        }
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        long t1 = System.nanoTime();
        Logger.verbose(TAG, String.format(Locale.US, "-> Request %s %s " +
                        "\nHeaders: %s" +
                        "\nBody: %s",
                request.method(), request.url(),
                request.headers(),
                bodyToString(request)));

        Response response = chain.proceed(request);

        long t2 = System.nanoTime();
        // Nanoseconds are divided by 1e6 for milliseconds, so 12,345,678 ns prints as 12.3ms.
        // response.request() gives the final request, so the URL logged after a redirect is the
        // redirected one.
        Logger.verbose(TAG, String.format(Locale.US, "<- Response %s %s [%d %s] in %.1fms" +
                        "\nHeaders: %s" +
                        "\nBody(1024): %s",
                response.request().method(),
                response.request().url(),
                response.code(), response.message(),
                (t2 - t1) / 1e6d,
                response.headers(),
                responseBodyToString(response)));

        return response;
    }
}
