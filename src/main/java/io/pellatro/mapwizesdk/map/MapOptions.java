/*
 * Holds the initial map settings and is built only through the nested Builder, whose setters each
 * overwrite one value and return the builder. Unset values stay null, except logoClickable, which
 * starts true. build copies the values into a new instance with no setters.
 */
package io.pellatro.mapwizesdk.map;

import java.util.Collections;
import java.util.List;

/**
 * What the map shows first (venue, place, floor, universe, language) and which content it may show.
 */
public class MapOptions {

    /**
     * Boxed, so null means no floor was chosen; Builder.floor takes a primitive double, so once
     * set the floor is never null.
     */
    private Double floor;
    private String language;
    private String universeId;
    private String centerOnVenueId;
    private String centerOnPlaceId;
    /**
     * Either venue setter replaces this list. restrictContentToVenueId stores an immutable
     * one-element list, while restrictContentToVenueIds keeps the caller's list as is.
     */
    private List<String> restrictContentToVenueIds;
    private String restrictContentToOrganizationId;
    private boolean logoClickable;
    private String mainColor;

    private MapOptions(Builder builder) {
        this.floor = builder.floor;
        this.language = builder.language;
        this.universeId = builder.universeId;
        this.centerOnVenueId = builder.centerOnVenueId;
        this.centerOnPlaceId = builder.centerOnPlaceId;
        this.restrictContentToVenueIds = builder.restrictContentToVenueIds;
        this.restrictContentToOrganizationId = builder.restrictContentToOrganizationId;
        this.logoClickable = builder.logoClickable;
        this.mainColor = builder.mainColor;
    }

    public Double getFloor() {
        return floor;
    }

    public String getLanguage() {
        return language;
    }

    public String getUniverseId() {
        return universeId;
    }

    public String getCenterOnVenueId() {
        return centerOnVenueId;
    }

    public String getCenterOnPlaceId() {
        return centerOnPlaceId;
    }

    public List<String> getRestrictContentToVenueIds() {
        return restrictContentToVenueIds;
    }

    public String getRestrictContentToOrganizationId() {
        return restrictContentToOrganizationId;
    }

    public boolean isLogoClickable() {
        return logoClickable;
    }

    public String getMainColor() {
        return mainColor;
    }

    public static class Builder {

        private Double floor;
        private String language;
        private String universeId;
        private String centerOnVenueId;
        private String centerOnPlaceId;
        private List<String> restrictContentToVenueIds;
        private String restrictContentToOrganizationId;
        private boolean logoClickable = true;
        private String mainColor;

        public Builder floor(double floor) {
            this.floor = floor;
            return this;
        }

        public Builder language(String language) {
            this.language = language;
            return this;
        }

        /**
         * Sets universeId; this name drops the Id suffix, as do centerOnVenue, centerOnPlace and
         * restrictContentToOrganization.
         */
        public Builder universe(String universeId) {
            this.universeId = universeId;
            return this;
        }

        public Builder centerOnVenue(String venueId) {
            this.centerOnVenueId = venueId;
            return this;
        }

        public Builder centerOnPlace(String placeId) {
            this.centerOnPlaceId = placeId;
            return this;
        }

        /**
         * Stored by reference, so later changes to the caller's list show through
         * getRestrictContentToVenueIds; null stores null.
         */
        public Builder restrictContentToVenueIds(List<String> venueIds) {
            this.restrictContentToVenueIds = venueIds;
            return this;
        }

        public Builder restrictContentToVenueId(String venueId) {
            // Overwrites any list from restrictContentToVenueIds, and a later call to that setter
            // overwrites this one. The singleton list throws UnsupportedOperationException on add
            // or remove.
            this.restrictContentToVenueIds = Collections.singletonList(venueId);
            return this;
        }

        public Builder restrictContentToOrganization(String organizationId) {
            this.restrictContentToOrganizationId = organizationId;
            return this;
        }

        public Builder logoClickable(boolean logoClickable) {
            this.logoClickable = logoClickable;
            return this;
        }

        /**
         * Stored as given; the color string's format is not checked here.
         */
        public Builder mainColor(String mainColor) {
            this.mainColor = mainColor;
            return this;
        }

        /**
         * Each call builds a new instance from the builder's current values, so one builder can
         * produce several options.
         */
        public MapOptions build() {
            return new MapOptions(this);
        }
    }
}
