// Stand-in for the Mapbox Maps SDK's UiSettings: the logo and attribution placement, held in memory.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {

    private final int[] logoMargins = new int[4];
    private final int[] attributionMargins = new int[4];
    private int attributionTintColor;

    public void setLogoMargins(int left, int top, int right, int bottom) {
        set(logoMargins, left, top, right, bottom);
    }

    public int getLogoMarginTop() {
        return logoMargins[1];
    }

    public int getLogoMarginRight() {
        return logoMargins[2];
    }

    public void setAttributionMargins(int left, int top, int right, int bottom) {
        set(attributionMargins, left, top, right, bottom);
    }

    public int getAttributionMarginLeft() {
        return attributionMargins[0];
    }

    public int getAttributionMarginTop() {
        return attributionMargins[1];
    }

    public int getAttributionMarginRight() {
        return attributionMargins[2];
    }

    public void setAttributionTintColor(int tintColor) {
        // The tint is only stored in this stub, whereas the SDK applies it to the attribution
        // button.
        attributionTintColor = tintColor;
    }

    private static void set(int[] margins, int left, int top, int right, int bottom) {
        margins[0] = left;
        margins[1] = top;
        margins[2] = right;
        margins[3] = bottom;
    }
}
