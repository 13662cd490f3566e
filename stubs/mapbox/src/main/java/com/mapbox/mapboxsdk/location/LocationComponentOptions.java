// Stand-in for the Mapbox Maps SDK's LocationComponentOptions: how the user location is drawn and tracked.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {

    private final Builder values;

    private LocationComponentOptions(Builder values) {
        this.values = values;
    }

    /**
     * The context is unused and defaults come from the field initializers, where the SDK reads
     * them from its default location component style resources.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    @Override
    public String toString() {
        return "LocationComponentOptions{foregroundTintColor=" + values.foregroundTintColor
                + ", foregroundStaleTintColor=" + values.foregroundStaleTintColor
                + ", bearingTintColor=" + values.bearingTintColor + ", accuracyColor=" + values.accuracyColor
                + ", accuracyAlpha=" + values.accuracyAlpha + ", elevation=" + values.elevation
                + ", trackingGesturesManagement=" + values.trackingGesturesManagement
                + ", trackingInitialMoveThreshold=" + values.trackingInitialMoveThreshold
                + ", trackingMultiFingerMoveThreshold=" + values.trackingMultiFingerMoveThreshold
                + ", trackingAnimationDurationMultiplier=" + values.trackingAnimationDurationMultiplier + "}";
    }

    public static class Builder {

        private Integer foregroundTintColor;
        private Integer foregroundStaleTintColor;
        private Integer bearingTintColor;
        private int accuracyColor;
        private float accuracyAlpha = 0.15f;
        private float elevation;
        private boolean trackingGesturesManagement;
        private float trackingInitialMoveThreshold;
        private float trackingMultiFingerMoveThreshold;
        private float trackingAnimationDurationMultiplier = 1;

        public Builder foregroundTintColor(Integer color) {
            foregroundTintColor = color;
            return this;
        }

        public Builder foregroundStaleTintColor(Integer color) {
            foregroundStaleTintColor = color;
            return this;
        }

        public Builder bearingTintColor(Integer color) {
            bearingTintColor = color;
            return this;
        }

        public Builder accuracyColor(int color) {
            accuracyColor = color;
            return this;
        }

        public Builder accuracyAlpha(float alpha) {
            accuracyAlpha = alpha;
            return this;
        }

        public Builder elevation(float elevation) {
            this.elevation = elevation;
            return this;
        }

        public Builder trackingGesturesManagement(boolean trackingGesturesManagement) {
            this.trackingGesturesManagement = trackingGesturesManagement;
            return this;
        }

        public Builder trackingInitialMoveThreshold(float threshold) {
            trackingInitialMoveThreshold = threshold;
            return this;
        }

        public Builder trackingMultiFingerMoveThreshold(float threshold) {
            trackingMultiFingerMoveThreshold = threshold;
            return this;
        }

        public Builder trackingAnimationDurationMultiplier(float multiplier) {
            trackingAnimationDurationMultiplier = multiplier;
            return this;
        }

        /**
         * No value is checked here, while the SDK's build rejects a negative elevation with
         * IllegalArgumentException.
         */
        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
