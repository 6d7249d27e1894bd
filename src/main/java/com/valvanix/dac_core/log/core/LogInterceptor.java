/*
 * Hook that receives each entry passed to a repository's base write.
 */
package com.valvanix.dac_core.log.core;

public interface LogInterceptor {
    void intercept(LogEntity entry);
}
