// Stand-in for the Mapbox Maps SDK's OfflineRegionDefinition: what area and style an offline region covers.
package com.mapbox.mapboxsdk.offline;

public interface OfflineRegionDefinition {
}
