/*
 * Repository that writes entries either to System.out, when stdout printing was requested at init,
 * or to logcat through Log.println when they pass the level threshold.
 */
package com.valvanix.dac_core.log.impl;

import android.content.Context;
import android.util.Log;

import com.valvanix.dac_core.log.AbstractLogRepository;
import com.valvanix.dac_core.log.core.LogEntity;

public class LogcatRepository extends AbstractLogRepository {
    private boolean initialized = false;
    private boolean printToStdout;

    private void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Log not initialized");
        }
    }

    @Override
    public void init(Context ctx, boolean printToStd) {
        printToStdout = printToStd;
        initialized = true;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void write(LogEntity entry) {
        // The stdout branch skips isLoggable, so every entry prints regardless of level; only
        // logcat output is filtered.
        if(printToStdout) {
            System.out.println(entry);
        }
        else {
            if (isLoggable(entry)) {
                ensureInitialized();
                Log.println(entry.level, entry.tag, entry.message);
            }
        }
        // Interceptors receive every entry, including ones the level filter kept out of logcat.
        super.write(entry);
    }
}
