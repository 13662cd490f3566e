// Stand-in for the Mapbox Maps SDK's OnMapReadyCallback: receives the map once the MapView has it.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
