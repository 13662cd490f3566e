/*
 * Builds Mapbox camera positions that frame a venue or a place, returning null for a null input.
 * Venue overloads take center, pitch, bearing and zoom from the venue's defaults. Place overloads
 * set only target and zoom.
 */
package io.pellatro.mapwizesdk.utils;

import com.mapbox.mapboxsdk.camera.CameraPosition;

import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.PlaceDetails;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.VenueDetails;

public class CameraUtils {

    public static CameraPosition getCamera(Venue venue) {
        if (venue == null) {
            return null;
        }
        return new CameraPosition.Builder()
                .target(venue.getDefaultCenter())
                .tilt(venue.getDefaultPitch())
                .bearing(venue.getDefaultBearing())
                .zoom(venue.getDefaultZoom() != null ? venue.getDefaultZoom().doubleValue() : 16.0)
                .build();
    }

    public static CameraPosition getCamera(VenueDetails venue) {
        if (venue == null) {
            return null;
        }
        return new CameraPosition.Builder()
                .target(venue.getDefaultCenter())
                .tilt(venue.getDefaultPitch())
                .bearing(venue.getDefaultBearing())
                .zoom(venue.getDefaultZoom() != null ? venue.getDefaultZoom().doubleValue() : 16.0)
                .build();
    }

    public static CameraPosition getCamera(Place place) {
        if (place == null) {
            return null;
        }
        // Tilt and bearing are left unset on the builder, unlike the venue overloads.
        return new CameraPosition.Builder()
                .target(place.getMarkerCoordinate())
                .zoom(17)
                .build();
    }

    public static CameraPosition getCamera(PlaceDetails placeDetails) {
        if (placeDetails == null) {
            return null;
        }
        return new CameraPosition.Builder()
                .target(placeDetails.getMarker())
                .zoom(placeDetails.getStyle() != null && placeDetails.getStyle().getMinZoom() != null ? placeDetails.getStyle().getMinZoom().doubleValue() : 17.0)
                .build();
    }
}
