package it.ixdevex.cloud.utils;

import android.content.res.Resources;

public class PixelUtils {
    public static int dpToPixel(double dpValue, Resources resources) {
        final float scale = resources.getDisplayMetrics().density;
        // Adding 0.5 then truncating rounds positive values to nearest, e.g. 3dp at density 1.5
        // gives 4.5+0.5, so 5.
        int pixel = (int) (dpValue * scale + 0.5);
        return pixel;
    }

    public static int dpToPixel(double dpValue, float displayDensity) {
        int pixel = (int) (dpValue * displayDensity + 0.5);
        return pixel;
    }
}
