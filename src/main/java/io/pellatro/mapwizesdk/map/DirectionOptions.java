/*
 * Holds the drawing settings of a direction and is built only through the nested Builder. Builder
 * starts with both markers shown, the camera centered on the start, the starting floor shown and
 * two default icon names, while every MarkerOptions and LineOptions stays null until set. build
 * copies each value into a new instance with no setters, so later builder calls do not change
 * options already built.
 */
package io.pellatro.mapwizesdk.map;

/**
 * How a direction is drawn: start/end markers, line styles, and whether the camera goes to the
 * start.
 */
public class DirectionOptions {

    /**
     * Null when the builder never set it; the object given to the builder is kept as is, not
     * copied.
     */
    private MarkerOptions startMarkerOptions;
    private MarkerOptions endMarkerOptions;
    /**
     * Each of the three line styles is null until set on the builder.
     */
    private LineOptions backgroundLineOptions;
    private LineOptions foregroundLineOptions;
    private LineOptions progressLineOptions;
    /**
     * Set through startMarkerIcon and endMarkerIcon, whose names differ from these fields.
     */
    private String startMarkerIconName;
    private String endMarkerIconName;
    /**
     * All four flags default to true in the builder, so they change only when a caller passes
     * false.
     */
    private boolean displayStartMarker;
    private boolean displayEndMarker;
    private boolean centerOnStart;
    private boolean displayStartingFloor;

    private DirectionOptions(Builder builder) {
        this.startMarkerOptions = builder.startMarkerOptions;
        this.endMarkerOptions = builder.endMarkerOptions;
        this.backgroundLineOptions = builder.backgroundLineOptions;
        this.foregroundLineOptions = builder.foregroundLineOptions;
        this.progressLineOptions = builder.progressLineOptions;
        this.startMarkerIconName = builder.startMarkerIconName;
        this.endMarkerIconName = builder.endMarkerIconName;
        this.displayStartMarker = builder.displayStartMarker;
        this.displayEndMarker = builder.displayEndMarker;
        this.centerOnStart = builder.centerOnStart;
        this.displayStartingFloor = builder.displayStartingFloor;
    }

    public MarkerOptions getStartMarkerOptions() {
        return startMarkerOptions;
    }

    public MarkerOptions getEndMarkerOptions() {
        return endMarkerOptions;
    }

    public LineOptions getBackgroundLineOptions() {
        return backgroundLineOptions;
    }

    public LineOptions getForegroundLineOptions() {
        return foregroundLineOptions;
    }

    public LineOptions getProgressLineOptions() {
        return progressLineOptions;
    }

    public String getStartMarkerIconName() {
        return startMarkerIconName;
    }

    public String getEndMarkerIconName() {
        return endMarkerIconName;
    }

    public boolean isDisplayStartMarker() {
        return displayStartMarker;
    }

    public boolean isDisplayEndMarker() {
        return displayEndMarker;
    }

    public boolean isCenterOnStart() {
        return centerOnStart;
    }

    public boolean isDisplayStartingFloor() {
        return displayStartingFloor;
    }

    public static class Builder {

        private MarkerOptions startMarkerOptions;
        private MarkerOptions endMarkerOptions;
        private LineOptions backgroundLineOptions;
        private LineOptions foregroundLineOptions;
        private LineOptions progressLineOptions;
        /**
         * These default names are kept when startMarkerIcon or endMarkerIcon is never called;
         * passing null replaces them with null.
         */
        private String startMarkerIconName = "pellatro_default_direction_start_marker_icon";
        private String endMarkerIconName = "pellatro_default_direction_end_marker_icon";
        private boolean displayStartMarker = true;
        private boolean displayEndMarker = true;
        private boolean centerOnStart = true;
        private boolean displayStartingFloor = true;

        /**
         * Each setter overwrites the stored value and returns this builder, so calls chain and the
         * last call for a field wins.
         */
        public Builder startMarkerOptions(MarkerOptions startMarkerOptions) {
            this.startMarkerOptions = startMarkerOptions;
            return this;
        }

        public Builder endMarkerOptions(MarkerOptions endMarkerOptions) {
            this.endMarkerOptions = endMarkerOptions;
            return this;
        }

        public Builder backgroundLineOptions(LineOptions backgroundLineOptions) {
            this.backgroundLineOptions = backgroundLineOptions;
            return this;
        }

        public Builder foregroundLineOptions(LineOptions foregroundLineOptions) {
            this.foregroundLineOptions = foregroundLineOptions;
            return this;
        }

        public Builder progressLineOptions(LineOptions progressLineOptions) {
            this.progressLineOptions = progressLineOptions;
            return this;
        }

        public Builder startMarkerIcon(String startMarkerIconName) {
            this.startMarkerIconName = startMarkerIconName;
            return this;
        }

        public Builder endMarkerIcon(String endMarkerIconName) {
            this.endMarkerIconName = endMarkerIconName;
            return this;
        }

        public Builder displayStartMarker(boolean displayStartMarker) {
            this.displayStartMarker = displayStartMarker;
            return this;
        }

        public Builder displayEndMarker(boolean displayEndMarker) {
            this.displayEndMarker = displayEndMarker;
            return this;
        }

        public Builder centerOnStart(boolean centerOnStart) {
            this.centerOnStart = centerOnStart;
            return this;
        }

        public Builder displayStartingFloor(boolean displayStartingFloor) {
            this.displayStartingFloor = displayStartingFloor;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new DirectionOptions from the builder's
         * values at that moment.
         */
        public DirectionOptions build() {
            return new DirectionOptions(this);
        }
    }
}
