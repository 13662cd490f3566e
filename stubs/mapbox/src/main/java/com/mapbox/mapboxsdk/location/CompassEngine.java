// Stand-in for the Mapbox Maps SDK's CompassEngine: gives the device heading.
package com.mapbox.mapboxsdk.location;

public interface CompassEngine {

    float getLastHeading();
}
