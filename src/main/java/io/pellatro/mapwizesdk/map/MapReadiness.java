package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

class MapReadiness {

    /**
     * True until the map view lives and its map has a loaded style.
     */
    static boolean isNotReady(MapView mapView, MapboxMap mapboxMap) {
        return mapView == null || mapView.isDestroyed() || mapboxMap == null
                || mapboxMap.getStyle() == null || !mapboxMap.getStyle().isFullyLoaded();
    }
}
