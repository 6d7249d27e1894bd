/*
 * Unit of work that takes no arguments and returns no result.
 */
package com.valvanix.dac_core.common.callback;

public interface Task { void run(); }
