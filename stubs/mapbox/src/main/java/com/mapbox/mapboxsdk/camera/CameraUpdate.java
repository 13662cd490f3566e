// Stand-in for the Mapbox Maps SDK's CameraUpdate: gives the camera position a move should reach.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
