/*
 * Callback for an asynchronous result that reports either a failure or a typed success value.
 */
package com.valvanix.dac_core.common.callback;

public interface Callback<T> { void onError(Throwable error); void onSuccess(T result); }
