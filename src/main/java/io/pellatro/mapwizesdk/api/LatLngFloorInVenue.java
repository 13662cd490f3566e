/*
 * A floor coordinate that also names its venue; direction conversion and JSON come from
 * LatLngFloor.
 */
package io.pellatro.mapwizesdk.api;

public class LatLngFloorInVenue extends LatLngFloor {

    private String venueId;

    public LatLngFloorInVenue(double latitude, double longitude, Double floor, String venueId) {
        super(latitude, longitude, floor);
        this.venueId = venueId;
    }

    public String getVenueId() {
        return venueId;
    }
}
