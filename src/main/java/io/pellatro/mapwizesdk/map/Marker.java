/*
 * Holds a map marker whose fields are set once in the constructors: a position with floor, a
 * random UUID string used as its identity, and the display options for its icon and title. The
 * static factories take the position from a coordinate, a place, a preview or a details object.
 * They fill in default options when none are given and then call the package-private constructors.
 * The two deprecated factories also keep the preview object so getPlacePreview can return it
 * later.
 */
package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.PlaceDetails;

import java.util.UUID;

/**
 * Marker class
 */
public class Marker {

    private final LatLngFloor latLngFloor;
    /**
     * Every factory generates a fresh random value here, so two markers with the same position and
     * options still stay distinct.
     */
    private final String uuid;
    private final MarkerOptions markerOptions;
    /**
     * Set only by the four-argument constructor, which only the deprecated
     * createMarkerWithPlacePreview factories call; for markers from any other path it stays null.
     */
    @Deprecated
    private PlacePreview placePreview = null;

    /**
     * Marker factory see {@link #createMarker(LatLngFloor,MarkerOptions)},
     * {@link #createMarker(Place,MarkerOptions)} and {@link #createMarker(PlacePreview,MarkerOptions)}
     */
    Marker(String uuid, LatLngFloor latLngFloor, MarkerOptions markerOptions) {
        // A null uuid from a direct package caller is replaced with a fresh random one, so this
        // constructor never stores a null identity; the factories always pass a generated value,
        // so this branch matters only for direct callers.
        if (uuid == null) {
            uuid = getUUID();
        }
        this.uuid = uuid;
        this.latLngFloor = latLngFloor;
        this.markerOptions = markerOptions;
    }

    /**
     * @return new marker instance
     */
    public static Marker createMarker(LatLngFloor coordinate, MarkerOptions markerOptions) {
        String uuid = getUUID();
        // Null options fall back to a default-built MarkerOptions whose icon name is the builder's
        // default and whose other settings are null, so a factory-made marker never returns null
        // from getMarkerOptions.
        if (markerOptions == null) {
            markerOptions = new MarkerOptions.Builder().build();
        }
        return new Marker(uuid, coordinate, markerOptions);
    }

    /**
     * Create marker for a place
     * @return new marker instance
     */
    public static Marker createMarker(Place place, MarkerOptions markerOptions) {
        String uuid = getUUID();
        if (markerOptions == null) {
            markerOptions = new MarkerOptions.Builder().build();
        }
        // The place is dereferenced directly, so a null place throws NullPointerException before
        // any marker is created.
        return new Marker(uuid, place.getMarkerCoordinate(), markerOptions);
    }

    /**
     * Create Marker for a placePreview with instance
     * @return new marker instance
     */
    public static Marker createMarker(PlacePreview placePreview, MarkerOptions markerOptions) {
        String uuid = getUUID();
        if (markerOptions == null) {
            markerOptions = new MarkerOptions.Builder().build();
        }
        // The preview's default center becomes the marker position.
        return new Marker(uuid, placePreview.getDefaultCenter(), markerOptions);
    }

    /**
     * Create marker for placeDetails
     * @return new marker instance
     */
    public static Marker createMarker(PlaceDetails placeDetails, MarkerOptions markerOptions) {
        String uuid = getUUID();
        if (markerOptions == null) {
            markerOptions = new MarkerOptions.Builder().build();
        }
        // The position comes from the details object's own marker coordinate.
        return new Marker(uuid, placeDetails.getMarker(), markerOptions);
    }

    /**
     * Create a marker for a place that keeps the given placePreview.
     */
    @Deprecated
    public static Marker createMarkerWithPlacePreview(Place place, MarkerOptions markerOptions, PlacePreview placePreview) {
        String uuid = getUUID();
        if (markerOptions == null) {
            markerOptions = new MarkerOptions.Builder().build();
        }
        return new Marker(uuid, place.getMarkerCoordinate(), markerOptions, placePreview);
    }

    /**
     * Create a marker for a placePreview that keeps the placePreview.
     */
    @Deprecated
    public static Marker createMarkerWithPlacePreview(PlacePreview placePreview, MarkerOptions markerOptions) {
        String uuid = getUUID();
        if (markerOptions == null) {
            markerOptions = new MarkerOptions.Builder().build();
        }
        return new Marker(uuid, placePreview.getDefaultCenter(), markerOptions, placePreview);
    }

    /**
     * Unlike the three-argument constructor, this one stores a null uuid as it is; both deprecated
     * factories pass a generated value.
     */
    Marker(String uuid, LatLngFloor latLngFloor, MarkerOptions markerOptions, PlacePreview placePreview) {
        this.uuid = uuid;
        this.latLngFloor = latLngFloor;
        this.markerOptions = markerOptions;
        this.placePreview = placePreview;
    }

    protected static String getUUID() {
        // Random (type 4) UUID in its 36-character text form of hex groups 8-4-4-4-12.
        return UUID.randomUUID().toString();
    }

    /**
     * @return markerOptions
     */
    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    public String getUuid() {
        return this.uuid;
    }

    public LatLngFloor getLatLngFloor() {
        return this.latLngFloor;
    }

    @Deprecated
    public String getMarkerIconName() {
        // Reads straight through to the options, which the factories always fill; a marker built
        // with null options through a package constructor would throw NullPointerException here.
        return this.markerOptions.getIconName();
    }

    /**
     * @return the saved placePreview
     */
    @Deprecated
    public PlacePreview getPlacePreview() {
        return this.placePreview;
    }
}
