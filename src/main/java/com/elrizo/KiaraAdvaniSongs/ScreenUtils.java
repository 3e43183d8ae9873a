/*
 * Uses the display's smaller side as a fixed reference for the grid's columns.
 */
package com.elrizo.KiaraAdvaniSongs;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes for the grid's column count.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The width in pixels that the initial column count is meant for: the screen's portrait width.
     */
    public static int getReferenceWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is the same in either orientation: 1080x1920 and 1920x1080 both give
        // 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * True when the screen is wider than the reference width.
     */
    public static boolean shouldAdaptColumns(Context context) {
        // True in landscape on a 1080x1920 screen (1920 > 1080). False in portrait and on a square
        // screen.
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
    }
}
