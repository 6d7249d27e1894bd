/*
 * Base class for API clients. execute wraps a parser and an ApiResponse in a callback, builds a
 * RequestTask for the URL and submits it to the TaskExecutor, returning the Future. The task runs
 * on an executor thread, so the response fields are filled and onSuccess or onError is invoked on
 * that thread. The requester is also the task's builder listener. onBuild is empty here, and a
 * subclass can override it to change the request before it is built.
 */
package com.valvanix.http;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.ResponseBody;

import com.valvanix.dac_core.log.Logger;

import java.util.concurrent.Future;

public abstract class ApiRequester implements RequestTask.RequestBuilderListener {

    private static final String TAG = ApiRequester.class.getSimpleName();

    private final TaskExecutor executor;

    private final ClientProvider provider;

    protected ApiRequester(ClientProvider provider, TaskExecutor executor) {
        this.provider = provider;
        this.executor = executor;
    }

    private Future<?> enqueue(final String url, final RequestTask.RequestCallback callback) {
        RequestTask task = new RequestTask(provider, callback, url, this);
        return executor.submit(task);
    }

    public <T> Future<?> execute(String url, final ResponseParser<T> parser, final ApiResponse<T> response) {

        RequestTask.RequestCallback callback = new RequestTask.RequestCallback() {

            @Override
            public void onResponse(int code, String message, String url, Headers headers, ResponseBody body) {
                try {
                    // Raw response details are stored before either callback runs, so handlers can
                    // read them. Only code 200 counts as success: for example, 201 or 204 produces
                    // an HttpStatusException.
                    response.code = code;
                    response.message = message;
                    response.url = url;
                    response.headers = headers;
                    response.body = body;
                    if (code == 200) {
                        response.onSuccess(parser.parse(body));
                    } else {
                        response.onError(new HttpStatusException(code));
                    }
                } catch (Exception e) {
                    // This catches an exception from the parser or from onSuccess itself, so
                    // onError can follow a partly run onSuccess.
                    Logger.info(TAG, "Error while handling http response: " + e.getMessage(), e);
                    response.onError(e);
                }
            }

            @Override
            public void onError(Throwable error) {
                response.onError(error);
            }
        };

        return enqueue(url, callback);
    }

    @Override
    public void onBuild(Request.Builder requestBuilder) {
    }
}
