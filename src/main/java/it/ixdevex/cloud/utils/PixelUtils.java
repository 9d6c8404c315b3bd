/*
 * Converts dp to pixels by multiplying by display density and adding 0.5 before truncating, e.g. 3
 * dp at density 1.5 gives 5.
 */
package it.ixdevex.cloud.utils;

import android.content.res.Resources;

public class PixelUtils {
    public static int dpToPixel(double dpValue, Resources resources) {
        final float scale = resources.getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5);
    }

    public static int dpToPixel(double dpValue, float displayDensity) {
        return (int) (dpValue * displayDensity + 0.5);
    }
}
