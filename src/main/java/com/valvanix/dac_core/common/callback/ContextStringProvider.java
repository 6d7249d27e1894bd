/*
 * Supplies a string computed from a given Android Context.
 */
package com.valvanix.dac_core.common.callback;

import android.content.Context;

public interface ContextStringProvider {
    String provide(Context context);
}
