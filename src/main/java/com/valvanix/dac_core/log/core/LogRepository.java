/*
 * Contract for the sink Logger writes to: initialization with a stdout switch, a level threshold,
 * interceptors, and writing entries.
 */
package com.valvanix.dac_core.log.core;

import android.content.Context;

public interface LogRepository {

    void init(Context ctx, boolean printToStd);
    boolean isInitialized();
    void setLevel(int levelLimit);

    void addInterceptor(LogInterceptor interceptor);
    void write(LogEntity entry);
}
