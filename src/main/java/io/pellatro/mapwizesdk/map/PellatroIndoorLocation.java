package io.pellatro.mapwizesdk.map;

import io.indoorlocation.core.IndoorLocation;

/**
 * The user location as the map holds it.
 */
public class PellatroIndoorLocation extends IndoorLocation {

    public PellatroIndoorLocation(IndoorLocation location) {
        super(location, location.getFloor());
    }
}
