/*
 * Starts the library by storing the application context and initializing Logger. The log threshold
 * is VERBOSE in debug mode and INFO otherwise, and stdout selects printing instead of logcat. This
 * must run before any Logger call.
 */
package com.valvanix.dac_core;

import android.content.Context;
import android.util.Log;

import com.valvanix.dac_core.log.Logger;

public enum CommonsSdk {
    INSTANCE;
    private Context appContext;

    public void start(Context cx, boolean debug, boolean stdout) {
        appContext = cx != null ? cx.getApplicationContext() : null;
        Logger.INSTANCE.init(appContext, debug ? Log.VERBOSE : Log.INFO, stdout);
        Logger.debug("CommonsSDK", "----------------- starting CommonsSDK  ------------------\n" +
                        "Version: 3.0.0#21\n");
    }

    public void clear() {
        appContext = null;
    }
}
