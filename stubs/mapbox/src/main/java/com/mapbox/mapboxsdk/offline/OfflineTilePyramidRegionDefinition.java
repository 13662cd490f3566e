// Stand-in for the Mapbox Maps SDK's OfflineTilePyramidRegionDefinition: a box over a zoom range of a style.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * Unlike the Mapbox class, this stub has no getters, so the style, bounds, zoom range and pixel
 * ratio show only through toString.
 */
public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {

    private final String styleURL;
    private final LatLngBounds bounds;
    private final double minZoom;
    private final double maxZoom;
    private final float pixelRatio;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.styleURL = styleURL;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pixelRatio = pixelRatio;
    }

    @Override
    public String toString() {
        return "OfflineTilePyramidRegionDefinition{" + styleURL + ", " + bounds + ", z" + minZoom + "-" + maxZoom + " @" + pixelRatio + "x}";
    }
}
