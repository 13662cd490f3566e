package io.pellatro.mapwizesdk.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * The same color with its brightness lowered by a fifth, alpha kept.
     */
    public static int darkerColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
