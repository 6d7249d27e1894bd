/*
 * Contract for reporting the running edition and whether premium features apply.
 */
package com.valvanix.scandroid;

/**
 * Edition interface
 */

public interface EditionInfo {
    Edition getEdition();

    boolean isPremium();
}
