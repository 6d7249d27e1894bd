/*
 * Builds FrameLayout.LayoutParams from a width and height, passing both values through unchanged.
 */
package com.valvanix.dac_core.util;

import android.widget.FrameLayout;

public class LayoutUtils
{
    /**
     * Tworzy parametry layout'u FrameLayout.
     */
    public static FrameLayout.LayoutParams createLayoutParams(int width, int height)
    {
        return new FrameLayout.LayoutParams(width, height);
    }
}
