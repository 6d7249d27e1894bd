/*
 * OkHttp interceptor that proceeds with the same request again, after a pause, when proceeding
 * throws. Only thrown exceptions cause a retry, so any HTTP response, including a 500, is returned
 * at once.
 */
package com.valvanix.http;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;

import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.util.AppUtils;

import java.io.IOException;

/**
 * Retries request, maximum 3 attempts
 */
public class RetryInterceptor implements Interceptor {

    private static final String TAG = RetryInterceptor.class.getSimpleName();

    private Context context;

    public RetryInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        Request request = chain.request();

        int maxRetry = 3;
        int tryCount = 1;
        while (tryCount <= maxRetry) {
            try {
                Logger.debug(TAG, "Try: " + tryCount);
                return chain.proceed(request);
            } catch (Exception e) {
                Logger.info(TAG, "Error while proceeding request: " + e.getMessage(), e);

                // It fails at once, without retrying, when the device reports no network
                // connection.
                if (context != null && !AppUtils.isNetworkConnected(context)) {
                    throw e;
                }

                // A call whose exception message is "Canceled", in any case, is rethrown at once.
                if ("Canceled".equalsIgnoreCase(e.getMessage())) { // dont retry for cancels
                    throw e;
                }

                // The pause grows linearly: 1 s after the first failure and 2 s after the second.
                // The third failure is rethrown, so at most 3 s is spent sleeping.
                if (tryCount >= maxRetry) {
                    throw e;
                }

                try {
                    Thread.sleep(tryCount * 1000);
                } catch (InterruptedException e1) {
                    // An interrupt during the pause ends the call with an unchecked
                    // RuntimeException that wraps it.
                    throw new RuntimeException(e1);
                }
            }
            tryCount++;
        }

        return null; // not reached

    }

}
