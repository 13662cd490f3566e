/*
 * Describes one click as a type code, the clicked position with its floor, and a place or venue
 * preview. It is built only through ClickEventBuilder, whose setters each store one value and
 * return the builder. build copies those values into an event that has no setters.
 */
package io.pellatro.mapwizesdk.map;

import io.pellatro.mapwizesdk.api.LatLngFloor;

/**
 * A click on the map (eventType 0), on a place (1) or on a venue (2), with the preview of what
 * was clicked.
 */
public class ClickEvent {

    private int eventType;
    private LatLngFloor latLngFloor;
    private PlacePreview placePreview;
    private VenuePreview venuePreview;

    private ClickEvent(ClickEventBuilder builder) {
        this.eventType = builder.eventType;
        this.latLngFloor = builder.latLngFloor;
        this.placePreview = builder.placePreview;
        this.venuePreview = builder.venuePreview;
    }

    public int getEventType() {
        return eventType;
    }

    public LatLngFloor getLatLngFloor() {
        return latLngFloor;
    }

    public PlacePreview getPlacePreview() {
        return placePreview;
    }

    public VenuePreview getVenuePreview() {
        return venuePreview;
    }

    public static class ClickEventBuilder {

        /**
         * Stays 0, the map-click type, when neither eventType nor type is called.
         */
        private int eventType;
        private LatLngFloor latLngFloor;
        private PlacePreview placePreview;
        private VenuePreview venuePreview;

        public ClickEventBuilder eventType(int eventType) {
            this.eventType = eventType;
            return this;
        }

        /**
         * Alias of eventType; a later call to either one replaces the earlier value.
         */
        public ClickEventBuilder type(int eventType) {
            return eventType(eventType);
        }

        public ClickEventBuilder latLngFloor(LatLngFloor latLngFloor) {
            this.latLngFloor = latLngFloor;
            return this;
        }

        /**
         * Alias of latLngFloor, with the same last-call-wins rule.
         */
        public ClickEventBuilder location(LatLngFloor latLngFloor) {
            return latLngFloor(latLngFloor);
        }

        public ClickEventBuilder placePreview(PlacePreview placePreview) {
            this.placePreview = placePreview;
            return this;
        }

        public ClickEventBuilder venuePreview(VenuePreview venuePreview) {
            this.venuePreview = venuePreview;
            return this;
        }

        /**
         * The overload is chosen by the argument's static type. A bare null literal matches both
         * overloads and does not compile, so pass a typed value or call placePreview or
         * venuePreview.
         */
        public ClickEventBuilder preview(PlacePreview placePreview) {
            return placePreview(placePreview);
        }

        public ClickEventBuilder preview(VenuePreview venuePreview) {
            return venuePreview(venuePreview);
        }

        public ClickEvent build() {
            return new ClickEvent(this);
        }
    }
}
