// Stand-in for the Mapbox Maps SDK's LocationComponentActivationOptions: what a LocationComponent is activated with.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {

    final Context context;
    final LocationEngine locationEngine;
    final LocationEngineRequest locationEngineRequest;
    final LocationComponentOptions locationComponentOptions;

    private LocationComponentActivationOptions(Builder builder) {
        context = builder.context;
        locationEngine = builder.locationEngine;
        locationEngineRequest = builder.locationEngineRequest;
        locationComponentOptions = builder.locationComponentOptions;
    }

    /**
     * The style is ignored, while the SDK's build throws if the style is missing or not fully
     * loaded.
     */
    public static Builder builder(Context context, Style style) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private LocationEngine locationEngine;
        private LocationEngineRequest locationEngineRequest;
        private LocationComponentOptions locationComponentOptions;

        Builder(Context context) {
            this.context = context;
        }

        /**
         * An engine left unset stays null and the component never gets locations; the SDK picks a
         * default engine unless told not to.
         */
        public Builder locationEngine(LocationEngine locationEngine) {
            this.locationEngine = locationEngine;
            return this;
        }

        public Builder locationEngineRequest(LocationEngineRequest locationEngineRequest) {
            this.locationEngineRequest = locationEngineRequest;
            return this;
        }

        public Builder locationComponentOptions(LocationComponentOptions locationComponentOptions) {
            this.locationComponentOptions = locationComponentOptions;
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(this);
        }
    }
}
