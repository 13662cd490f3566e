/*
 * Collects map settings from MapOptions, then, depending on which ids are set, asks PellatroApi
 * for a place, a venue or a universe before calling back. The first of centerOnPlaceId,
 * centerOnVenueId and universeId that is set chooses the branch, and a place or venue lookup may
 * be followed by a universe lookup. Each branch calls onConfigReady exactly once, provided each
 * API call answers once. Failures are not reported; the config is delivered with whatever fields
 * were filled so far.
 */
package io.pellatro.mapwizesdk.map;

import android.content.Context;

import androidx.core.content.ContextCompat;

import io.pellatro.mapwizesdk.R;
import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.ApiFilter;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.PlaceDetails;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.VenueDetails;

class MapConfigLoader {

    interface ConfigCallback  {
        void onConfigReady(MapConfigLoader config);
    }

    /**
     * Starts from the options and is overwritten by a found place's floor.
     */
    Double floor;
    String language;
    ApiFilter filter;

    VenueDetails venue;
    PlaceDetails place;
    Universe universe;

    String mainColor;
    boolean logoClickable = true;

    static void load(final MapOptions options, final PellatroApi api, Context context, final ConfigCallback _callback) {
        final MapConfigLoader config = new MapConfigLoader();
        final ConfigCallback callback = _callback;

        config.floor = options.getFloor();
        config.language = options.getLanguage();
        config.filter = buildFilter(options);
        config.logoClickable = options.isLogoClickable();

        // Without a main color option, the resource color is written as #rrggbb: masking with
        // 0xffffff drops alpha, so 0xFF1A2B3C becomes "#1a2b3c".
        config.mainColor = (options.getMainColor() == null) ? String.format("#%06x", ContextCompat.getColor(context,  R.color.pellatro_main_color) & 0xffffff) : options.getMainColor();

        // Shared by every branch that fetches a universe; a failed fetch still delivers the
        // config, just without a universe.
        ApiCallback universeCallback = new ApiCallback<Universe>() {
            @Override
            public void onSuccess(Universe item) {
                config.universe = item;
                callback.onConfigReady(config);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onConfigReady(config);
            }
        };

        if (options.getCenterOnPlaceId() != null) {
            ApiCallback placeCallback = new ApiCallback<PlaceDetails>() {
                @Override
                public void onSuccess(PlaceDetails item) {
                    config.place = item;
                    // A place that has a floor overrides the floor taken from options.
                    if (item.getFloor() != null) {
                        config.floor = item.getFloor().getNumber();
                    }
                    if (options.getUniverseId() != null) {
                        api.getUniverse(options.getUniverseId(), universeCallback);
                    } else {
                        // Without a universe id the place's first universe is used. An empty list
                        // leaves the universe null.
                        if (!item.getUniverses().isEmpty()) {
                            config.universe = item.getUniverses().get(0);
                        }
                        callback.onConfigReady(config);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    callback.onConfigReady(config);
                }
            };
            api.getPlaceDetails(options.getCenterOnPlaceId(), placeCallback);

        } else if (options.getCenterOnVenueId() != null) {
            ApiCallback venueCallback = new ApiCallback<VenueDetails>() {
                @Override
                public void onSuccess(VenueDetails item) {
                    config.venue = item;
                    if (options.getUniverseId() != null) {
                        api.getUniverse(options.getUniverseId(), universeCallback);
                    } else {
                        callback.onConfigReady(config);
                    }
                }
                @Override
                public void onFailure(Throwable t) {
                    callback.onConfigReady(config);
                }
            };
            api.getVenueDetails(options.getCenterOnVenueId(), venueCallback);
        } else if (options.getUniverseId() != null) {
            api.getUniverse(options.getUniverseId(), universeCallback);
        } else {
            callback.onConfigReady(config);
        }
    }

    /**
     * Each restriction is added only when its option is set, so with neither option the filter is
     * whatever the builder produces by default.
     */
    private static ApiFilter buildFilter(MapOptions mapOptions) {
        ApiFilter.Builder builder = new ApiFilter.Builder();

        if (mapOptions.getRestrictContentToOrganizationId() != null) {
            builder.organizationId(mapOptions.getRestrictContentToOrganizationId());
        }

        if (mapOptions.getRestrictContentToVenueIds() != null) {
            builder.venueIds(mapOptions.getRestrictContentToVenueIds());
        }

        return builder.build();
    }
}
