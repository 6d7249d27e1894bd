/*
 * Base class that builds an ApiRequester with a TaskExecutor of the given size and, when given a
 * Context, a ContextClientProvider.
 */
package com.valvanix.http;

import android.content.Context;

public abstract class BaseApiClient extends ApiRequester {

    private static final String TAG = BaseApiClient.class.getSimpleName();

    protected BaseApiClient(Context ctx, int taskCount) {
        this(new ContextClientProvider(ctx), taskCount);
    }

    protected BaseApiClient(ClientProvider clientProvider, int taskCount) {
        super(clientProvider, new TaskExecutor(taskCount));
    }
}
