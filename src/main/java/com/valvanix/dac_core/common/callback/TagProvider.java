/*
 * Supplies the tag that Logger's TagProvider overloads log under.
 */
package com.valvanix.dac_core.common.callback;

public interface TagProvider { String getTag(); }
