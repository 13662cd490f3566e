/*
 * Immutable value created through its Builder. Each builder setter stores one field and returns
 * the builder for chaining, and build copies the current values into a new wrapper. Every field
 * uses a boxed or reference type, so a field never set stays null and only the fields that
 * describe the point's kind are filled.
 */
package io.pellatro.mapwizesdk.api;

/**
 * The form in which a point of a direction request is sent: a place, a place list or a
 * coordinate with its floor and venue.
 */
public class DirectionPointWrapper {

    private Double latitude;
    private Double longitude;
    private Double floor;
    private String placeId;
    private String placeListId;
    private String venueId;

    /**
     * Copies the builder's values at build time, so changing the builder afterwards does not alter
     * wrappers that were already built.
     */
    DirectionPointWrapper(Builder builder) {
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.floor = builder.floor;
        this.placeId = builder.placeId;
        this.placeListId = builder.placeListId;
        this.venueId = builder.venueId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getFloor() {
        return floor;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPlaceListId() {
        return placeListId;
    }

    public String getVenueId() {
        return venueId;
    }

    /**
     * Mutable and reusable: two build calls give two wrappers, each holding the values current at
     * its call. Nothing is validated, so a wrapper with no field set can be built.
     */
    public static class Builder {

        private Double latitude;
        private Double longitude;
        private Double floor;
        private String placeId;
        private String placeListId;
        private String venueId;

        public Builder latitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder floor(Double floor) {
            this.floor = floor;
            return this;
        }

        public Builder placeId(String placeId) {
            this.placeId = placeId;
            return this;
        }

        public Builder placeListId(String placeListId) {
            this.placeListId = placeListId;
            return this;
        }

        public Builder venueId(String venueId) {
            this.venueId = venueId;
            return this;
        }

        public DirectionPointWrapper build() {
            return new DirectionPointWrapper(this);
        }
    }
}
