/*
 * Runnable that performs one blocking HTTP request on the thread running it and reports the
 * outcome through RequestCallback. run gets a client from the ClientProvider, parses the URL and
 * lets the RequestBuilderListener adjust the builder. It then executes the call and passes the
 * status, message, final URL, headers and body to onResponse. An invalid URL, a null response and
 * any caught exception are all reported through onError instead of being thrown.
 */
package com.valvanix.http;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.valvanix.dac_core.log.Logger;

public class RequestTask implements Runnable {

    /**
     * Called after the URL is set and before build, so headers or the method (GET unless changed)
     * can be applied.
     */
    interface RequestBuilderListener {
        void onBuild(Request.Builder requestBuilder);
    }

    /**
     * onResponse gets the URL of the final request, which differs from the requested URL after a
     * redirect.
     */
    interface RequestCallback {
        void onResponse(int code, String message, String redirectUrl, Headers headers, ResponseBody body);

        void onError(Throwable error);
    }

    private final static String TAG = RequestTask.class.getSimpleName();

    private final RequestCallback callback;

    private final RequestBuilderListener builderListener;

    protected final String url;

    private final ClientProvider client;

    protected RequestTask(ClientProvider client, RequestCallback callback, String url, RequestBuilderListener builderListener) {
        this.client = client;
        this.callback = callback;
        this.url = url;

        this.builderListener = builderListener;
    }

    @Override
    public void run() {
        Logger.debug(TAG, "starting task...");
        try {
            OkHttpClient httpclient = client.getClient();
            Request.Builder requestBuilder = new Request.Builder();

            HttpUrl httpUrl = HttpUrl.parse(url);

            if (httpUrl == null) {
                if (url.startsWith("www.") || url.startsWith("WWW.")) {
                    //try to fix malformed url
                    httpUrl = HttpUrl.parse("http://" + url);
                }
            }

            if (httpUrl != null) {
                requestBuilder.url(httpUrl);
                if (builderListener != null) {
                    builderListener.onBuild(requestBuilder);
                }

                Response response = httpclient.newCall(requestBuilder.build()).execute();
                if (response != null) {

                    String redirectUrl = response.request().url().toString();

                    // The body is passed on unread, and the callback is responsible for consuming
                    // or closing it.
                    callback.onResponse(response.code(), response.message(), redirectUrl, response.headers(), response.body());
                } else {
                    IllegalStateException ex = new IllegalStateException("Empty response");

                    Logger.warn(TAG, ex);

                    callback.onError(ex);
                }
            } else {
                callback.onError(new IllegalArgumentException("Not a valid url: " + url));
            }
        } catch (Exception e) {
            // This catches IOExceptions from execute, including those rethrown by
            // RetryInterceptor. It also catches exceptions thrown by onResponse, which then reach
            // onError as well.
            Logger.warn(TAG, "Error during getting sd file: " + e.getMessage(), e);
            callback.onError(e);
        }
    }
}
