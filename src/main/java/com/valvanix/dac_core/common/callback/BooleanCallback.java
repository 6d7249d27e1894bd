/*
 * Single-method callback that receives a yes-or-no outcome.
 */
package com.valvanix.dac_core.common.callback;

public interface BooleanCallback { void onResult(boolean isTrue); }
