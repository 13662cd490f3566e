/*
 * Routes three venue requests through one wrapper that remembers, for each request key, a
 * fingerprint string of the last successful answer. Each getter builds a key from its arguments
 * and calls the client taken from the configured api. It gives wrap that key, a function that
 * reduces a response to its fingerprint, and a loader for a stored copy. The fingerprints map is
 * the only state shared between calls and is guarded by its own lock.
 */
package io.pellatro.mapwizesdk.api;

import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Venue GeoJSON, metadata and content for the map. clearCache forgets the last answer kept for
 * the request; refresh asks the server again and answers null when nothing changed since the
 * last answer. When the server cannot be reached, metadata and content of a venue stored offline
 * come from the local store.
 */
public class MapDataSource {

    private final VenueApiClient client;
    private final LocalStore localStore;
    private final Map<String, String> fingerprints = new HashMap<>();

    /**
     * The factory's api must be a PellatroApiImpl or the cast fails; the client and the local
     * store both come from it.
     */
    public MapDataSource(PellatroConfiguration configuration) {
        PellatroApiImpl api = (PellatroApiImpl) PellatroApiFactory.getApi(configuration);
        this.client = api.getHelper();
        this.localStore = api.getLocalStore();
    }

    public void getVenuesGeojson(ApiFilter filter, boolean clearCache, boolean refresh, GeoJsonApiCallback<VenuesResponse> callback) {
        String key = "venues:" + filter.toJSONString();
        // Venue lists have no stored copy, so the loader always gives null and every failure
        // reaches the caller.
        client.getVenues(filter, !clearCache, wrap(key, clearCache, refresh, callback,
                response -> response.getFeatureCollection().toJson(), () -> null));
    }

    public void getVenueMetadata(String venueId, boolean clearCache, boolean refresh, GeoJsonApiCallback<VenueMetadataResponse> callback) {
        String key = "metadata:" + venueId;
        // Two metadata answers count as unchanged when the update time, the style sheet and floor
        // key sets, and the universe and icon counts all match.
        client.getVenueMetadata(venueId, !clearCache, wrap(key, clearCache, refresh, callback,
                response -> response.getVenue().getUpdated() + ":" + response.getStyleSheets().keySet() + ":" + response.getFloorsByUniverseId()
                        .keySet() + ":" + response.getAccessibleUniverses().size() + ":" + response.getPellatroIcons().size(),
                () -> {
                    String stored = localStore.getVenueMetadata(venueId);
                    return stored != null ? VenueResponseParser.parseVenueMetadata(stored) : null;
                }));
    }

    public void getVenueContent(String venueId, String universeId, Double floor, boolean clearCache, boolean refresh,
                                GeoJsonApiCallback<VenueContentResponse> callback) {
        String key = "content:" + venueId + ":" + universeId + ":" + floor;
        // The content fingerprint is the feature collection JSON followed by each layer's id and
        // tile URL template.
        client.getVenueContent(venueId, universeId, floor, !clearCache, wrap(key, clearCache, refresh, callback, response -> {
            StringBuilder builder = new StringBuilder(response.getFeatureCollection().toJson());
            for (Layer layer : response.getLayers()) {
                builder.append(layer.getId()).append(layer.getTilesUrlTemplate());
            }
            return builder.toString();
        }, () -> {
            String stored = localStore.getVenueGeojson(venueId, universeId, floor);
            return stored != null ? VenueResponseParser.parseVenueContent(stored) : null;
        }));
    }

    private interface Fingerprint<T> {
        String of(T response);
    }

    private interface StoredAnswer<T> {
        T get() throws JSONException;
    }

    private <T> GeoJsonApiCallback<T> wrap(String key, boolean clearCache, boolean refresh, GeoJsonApiCallback<T> callback,
                                          Fingerprint<T> fingerprint, StoredAnswer<T> stored) {
        // Removed at call time, before the request starts, so the next success for this key is
        // delivered even with refresh set.
        if (clearCache) {
            synchronized (fingerprints) {
                fingerprints.remove(key);
            }
        }
        return new GeoJsonApiCallback<T>() {
            @Override
            public void onSuccess(T response) {
                String print = fingerprint.of(response);
                String previous;
                synchronized (fingerprints) {
                    // Example: the first success of a key finds no previous print and is
                    // delivered; a later success with the same print and refresh set gives the
                    // caller null.
                    previous = fingerprints.put(key, print);
                }
                callback.onSuccess(refresh && print.equals(previous) ? null : response);
            }

            @Override
            public void onFailure(Throwable t) {
                T answer;
                try {
                    answer = stored.get();
                } catch (JSONException e) {
                    answer = null;
                }
                // A parse error in the stored copy counts as having no copy, and with refresh set
                // the copy is never used, so the original failure goes through.
                if (answer != null && !refresh) {
                    callback.onSuccess(answer);
                } else {
                    callback.onFailure(t);
                }
            }
        };
    }
}
