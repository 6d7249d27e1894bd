/*
 * Shared base for log repositories. It holds the minimum level that isLoggable checks and the
 * interceptors that write hands each entry to, in insertion order.
 */
package com.valvanix.dac_core.log;

import com.valvanix.dac_core.log.core.LogEntity;
import com.valvanix.dac_core.log.core.LogInterceptor;
import com.valvanix.dac_core.log.core.LogRepository;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLogRepository implements LogRepository {
    private int level;
    private List<LogInterceptor> interceptors;

    @Override
    public void setLevel(int levelLimit) {
        this.level = levelLimit;
    }

    @Override
    public void addInterceptor(LogInterceptor interceptor) {
        if (interceptors == null) {
            interceptors = new ArrayList<>(1);
        }
        interceptors.add(interceptor);
    }

    /**
     * The comparison is inclusive: with the level at Log.INFO (4), WARN (5) passes and DEBUG (3)
     * does not. Before setLevel the level is 0, so every entry passes.
     */
    public boolean isLoggable(LogEntity entry) {
        return entry.level >= level;
    }

    @Override
    public void write(LogEntity entry) {
        if (interceptors != null) {
            for (LogInterceptor interceptor : interceptors) {
                // Each call is guarded separately, so a throwing interceptor is reported on stderr
                // and the remaining interceptors still run.
                try {
                    interceptor.intercept(entry);
                } catch (Exception e) {
                    System.err.println("Error while intercepting log: " + e.getMessage());
                }
            }
        }
    }
}
