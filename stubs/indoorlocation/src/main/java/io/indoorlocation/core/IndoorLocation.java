// Stand-in for the IndoorLocation library's IndoorLocation: an android Location with a floor.
package io.indoorlocation.core;

import android.location.Location;

public class IndoorLocation extends Location {

    private Double floor;

    public IndoorLocation(Location location, Double floor) {
        super(location);
        this.floor = floor;
    }

    public Double getFloor() {
        return floor;
    }
}
