/*
 * Enumerates the three editions an EditionInfo provider can report.
 */
package com.valvanix.scandroid;

public enum Edition {
    FREE,
    PRO,
    SAMSUNG
}
