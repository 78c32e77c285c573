/*
 * Gives display-size and preference values used to size grids.
 */
package com.ixbemex.app;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * The shorter side of the display in pixels: the width that a grid's given column count is
     * meant for.
     */
    public static int getBaseGridWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum gives the same value in either orientation: 1080 by 1920 and 1920 by
        // 1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * On unless the default shared preference "adaptive_columns" is set off.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
    }
}
