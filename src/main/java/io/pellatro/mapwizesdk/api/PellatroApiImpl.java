/*
 * Serves each data request from a local store when it can, and from the remote HTTP client
 * otherwise. Lookups by id, alias or name query the store on AsyncTask's background executor and
 * fall back to the remote call on a null result. List queries check synchronously that the venue
 * and universe are stored, then either read locally in the background or go remote directly.
 * Two-point directions with a mode are tried offline first, and the remaining calls go straight to
 * the remote client. Callbacks from local paths therefore run on a background thread, not the
 * caller's.
 */
package io.pellatro.mapwizesdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.util.List;

import org.json.JSONException;

/**
 * Holds one store, one remote client, one venue client and one preferences handle, all created in
 * the constructor and shared by every request.
 */
class PellatroApiImpl implements PellatroApi {

    private LocalStore localStore;
    private HttpPellatroApi remoteApi;
    private VenueApiClient helper;
    private SharedPreferences preferences;
    private PellatroConfiguration configuration;

     PellatroApiImpl(PellatroConfiguration configuration) {
        this.configuration = configuration;
        // The store is initialized with the configuration's context before any lookup can query
        // it.
        localStore = new LocalStore();
        localStore.initialize(configuration.getContext());
        remoteApi = new HttpPellatroApi(configuration);
        helper = new VenueApiClient(configuration);
        // A private preferences file that holds the last fetched SDK config flag and the API key
        // it was fetched with.
        preferences = configuration.getContext().getSharedPreferences("SDKConfig", Context.MODE_PRIVATE);
    }

    @Override
    public void getAccess(final String token, final ApiCallback<Boolean> callback) {
        // Access, sign-in and sign-out calls always go straight to the server.
        remoteApi.getAccess(token, callback);
    }

    @Override
    public void getAccessibleUniversesForVenue(final String venueId, final ApiCallback<List<Universe>> callback) {
        // hasVenue runs on the caller's thread, and only the universe read moves to the
        // background. A known venue never consults the server, even if the local read comes back
        // empty.
        if (localStore.hasVenue(venueId)) {
            AsyncTask.execute(() -> {
                List<Universe> universes = localStore.getAccessibleUniverses(venueId);
                // This callback fires on the background thread, so UI work must be posted back to
                // the main thread.
                callback.onSuccess(universes);
            });
        } else {
            remoteApi.getAccessibleUniversesForVenue(venueId, callback);
        }
    }

    /**
     * The overloads with an accessible flag, waypoints or several destinations use the server
     * only; just the two-point, mode-based overload below is tried offline.
     */
    @Override
    public void getDirection(final DirectionPoint from, final DirectionPoint to, final boolean accessible, final ApiCallback<Direction> callback) {
        remoteApi.getDirection(from, to, accessible, callback);
    }

    @Override
    public void getDirection(final DirectionPoint from, final List<? extends DirectionPoint> waypoints,  final boolean accessible, final ApiCallback<Direction> callback) {
        remoteApi.getDirection(from, waypoints, accessible, callback);
    }


    @Override
    public void getDirection(DirectionPoint from, List<? extends DirectionPoint> waypoints, DirectionMode mode, ApiCallback<Direction> callback) {
        remoteApi.getDirection(from, waypoints, mode, callback);
    }

    @Override
    public void getDirection(final DirectionPoint from, final DirectionPoint to, final DirectionMode mode, final ApiCallback<Direction> callback) {
        // Offline routing runs off the caller's thread on the stored graph. A JSON parse failure
        // is only logged and leaves d null.
        AsyncTask.execute(() -> {
            Direction d = null;
            try {
                d = OfflineDirections.computeDirection(localStore, from, to, mode);
            } catch(JSONException e) {
                e.printStackTrace();
            }
            // Any null result, whether from a parse failure or from no offline route, falls back
            // to the server with the same arguments, so the caller gets exactly one answer.
            if (d != null) {
                callback.onSuccess(d);
            } else {
                remoteApi.getDirection(from, to, mode, callback);
            }
        });
    }

    @Override
    public void getDirection(final DirectionPoint from, final List<? extends DirectionPoint> waypoints, final List<? extends DirectionPoint> destinations, final DirectionMode mode, final boolean universal, final ApiCallback<Direction> callback) {
        remoteApi.getDirection(from, waypoints, destinations, mode, universal, callback);
    }

    @Override
    public void getDirection(DirectionPoint from, List<? extends DirectionPoint> waypoints, List<? extends DirectionPoint> destinations, boolean accessible, boolean universal, ApiCallback<Direction> callback) {
        remoteApi.getDirection(from, waypoints, destinations, accessible, universal, callback);
    }


    @Override
    public void getDirection(DirectionPoint from, DirectionPoint destination, List<? extends DirectionPoint> waypoints, boolean accessible, boolean universal, ApiCallback<Direction> callback) {
        remoteApi.getDirection(from, destination, waypoints, accessible, universal, callback);
    }

    @Override
    public void getDirection(DirectionPoint from, DirectionPoint destination, List<? extends DirectionPoint> waypoints, DirectionMode directionMode, boolean universal, ApiCallback<Direction> callback) {
        remoteApi.getDirection(from, destination, waypoints, directionMode, universal, callback);
    }


    @Override
    public void getDistances(final DirectionPoint from, final List<? extends DirectionPoint> to, final DirectionMode mode, final boolean universal, final ApiCallback<DistanceResponse> callback) {
        remoteApi.getDistances(from, to, mode, universal, callback);
    }

    @Override
    public void getDistances(DirectionPoint from, List<? extends DirectionPoint> to, boolean accessible, boolean universal, ApiCallback<DistanceResponse> callback) {
        remoteApi.getDistances(from, to, accessible, universal, callback);
    }

    @Override
    public void getIssueTypes(final ApiFilter filter, final ApiCallback<List<IssueType>> callback) {
        remoteApi.getIssueTypes(filter, callback);
    }

    @Override
    public void getLayer(final String layerId, final ApiCallback<Layer> callback) {
        // The lookup and its null check both run in the background, so the remote fallback is also
        // started from that thread.
        AsyncTask.execute(() -> {
            Layer layer = localStore.getLayer(layerId);
            if (layer != null) {
                callback.onSuccess(layer);
            } else {
                remoteApi.getLayer(layerId, callback);
            }
        });
    }

    @Override
    public void getLayerWithAlias(final String alias, final Venue venue, final ApiCallback<Layer> callback) {
        AsyncTask.execute(() -> {
            // venue must be non-null, because its id is read inside the task.
            Layer layer = localStore.getLayerWithAlias(alias, venue.getId());
            if (layer != null) {
                callback.onSuccess(layer);
            } else {
                remoteApi.getLayerWithAlias(alias, venue, callback);
            }
        });
    }

    @Override
    public void getLayerWithName(final String name, final Venue venue, final ApiCallback<Layer> callback) {
        AsyncTask.execute(() -> {
            Layer layer = localStore.getLayerWithName(name, venue.getId());
            if (layer != null) {
                callback.onSuccess(layer);
            } else {
                remoteApi.getLayerWithName(name, venue, callback);
            }
        });
    }

    @Override
    public void getLayers(final ApiFilter filter, final ApiCallback<List<Layer>> callback) {
        // The store is used only when the filter names both a venue and a universe that it holds;
        // a filter with only a venue goes remote.
        if (isLocallyAvailable(filter)) {
            AsyncTask.execute(() -> {
                List<Layer> layers = localStore.getLayers(filter.getVenueId(), filter.getUniverseId());
                callback.onSuccess(layers);
            });
        } else {
            remoteApi.getLayers(filter, callback);
        }
    }

    @Override
    public void getMainFromsForVenue(final String venueId, final ApiCallback<List<Place>> callback) {
        // Main froms and main searches use the same hasVenue split as the universes lookup.
        if(localStore.hasVenue(venueId)) {
            AsyncTask.execute(() -> {
                List<Place> places = localStore.getMainFroms(venueId);
                callback.onSuccess(places);
            });
        } else {
            remoteApi.getMainFromsForVenue(venueId, callback);
        }
    }

    @Override
    public void getMainSearchesForVenue(final String venueId, final ApiCallback<List<PellatroObject>> callback) {
        if(localStore.hasVenue(venueId)) {
            AsyncTask.execute(() -> {
                List<PellatroObject> pellatroObjects = localStore.getMainSearches(venueId);
                callback.onSuccess(pellatroObjects);
            });
        } else {
            remoteApi.getMainSearchesForVenue(venueId, callback);
        }

    }

    @Override
    public void getParsedUrlObject(String url, ApiCallback<ParsedUrlObject> callback) {
        remoteApi.getParsedUrlObject(url, callback);
    }

    @Override
    public void getPlace(final String placeId, final ApiCallback<Place> callback) {
        AsyncTask.execute(() -> {
            // Places by id, alias and name likewise fall back to the server only on a null local
            // result.
            Place place = localStore.getPlace(placeId);
            if (place != null) {
                callback.onSuccess(place);
            } else {
                remoteApi.getPlace(placeId, callback);
            }
        });
    }

    @Override
    public void getPlaceDetails(final String placeId, final ApiCallback<PlaceDetails> callback) {
        // This is always a remote call; it is merely started from a background thread.
        AsyncTask.execute(() -> remoteApi.getPlaceDetails(placeId, callback));
    }

    @Override
    public void getPlaceWithAlias(final String alias, final Venue venue, final ApiCallback<Place> callback) {
        AsyncTask.execute(() -> {
            Place place = localStore.getPlaceWithAlias(alias, venue.getId());
            if (place != null) {
                callback.onSuccess(place);
            } else {
                remoteApi.getPlaceWithAlias(alias, venue, callback);
            }
        });
    }

    @Override
    public void getPlaceWithName(final String name, final Venue venue, final ApiCallback<Place> callback) {
        AsyncTask.execute(() -> {
            Place place = localStore.getPlaceWithName(name, venue.getId());
            if (place != null) {
                callback.onSuccess(place);
            } else {
                remoteApi.getPlaceWithName(name, venue, callback);
            }
        });
    }

    @Override
    public void getPlacelist(final String placelistId, final ApiCallback<Placelist> callback) {
        // Placelist lookups follow the same null-check fallback as getLayer.
        AsyncTask.execute(() -> {
            Placelist placelist = localStore.getPlacelist(placelistId);
            if (placelist != null) {
                callback.onSuccess(placelist);
            } else {
                remoteApi.getPlacelist(placelistId, callback);
            }
        });
    }

    @Override
    public void getPlacelistWithAlias(final String alias, final Venue venue, final ApiCallback<Placelist> callback) {
        AsyncTask.execute(() -> {
            Placelist placelist = localStore.getPlacelistWithAlias(alias, venue.getId());
            if (placelist != null) {
                callback.onSuccess(placelist);
            } else {
                remoteApi.getPlacelistWithAlias(alias, venue, callback);
            }
        });
    }

    @Override
    public void getPlacelistWithName(final String name, final Venue venue, final ApiCallback<Placelist> callback) {
        AsyncTask.execute(() -> {
            Placelist placelist = localStore.getPlacelistWithName(name, venue.getId());
            if (placelist != null) {
                callback.onSuccess(placelist);
            } else {
                remoteApi.getPlacelistWithName(name, venue, callback);
            }
        });
    }

    @Override
    public void getPlacelists(final ApiFilter filter, final ApiCallback<List<Placelist>> callback) {
        // Placelists and places share the venue-and-universe rule used for layers.
        if (isLocallyAvailable(filter)) {
            AsyncTask.execute(() -> {
                List<Placelist> placelists = localStore.getPlacelists(filter.getVenueId(), filter.getUniverseId());
                callback.onSuccess(placelists);
            });
        } else {
            remoteApi.getPlacelists(filter, callback);
        }
    }

    @Override
    public void getPlaces(final ApiFilter filter, final ApiCallback<List<Place>> callback) {
        if(isLocallyAvailable(filter)) {
            AsyncTask.execute(() -> {
                List<Place> places = localStore.getPlaces(filter.getVenueId(), filter.getUniverseId());
                callback.onSuccess(places);
            });
        } else {
            remoteApi.getPlaces(filter, callback);
        }
    }

    @Override
    public void getPlacesForPlacelist(final String placelistId, final ApiCallback<List<Place>> callback) {
        AsyncTask.execute(() -> {
            List<Place> places = localStore.getPlacesForPlacelist(placelistId);
            // An empty local list triggers the remote fetch, so a placelist with no stored places
            // is always asked of the server.
            if (!places.isEmpty()) {
                callback.onSuccess(places);
            } else {
                remoteApi.getPlacesForPlacelist(placelistId, callback);
            }
        });
    }

    @Override
    public void getSDKConfig(ApiCallback<SDKConfig> callback) {
        // The result is wrapped so that the white-label flag and the current API key are cached on
        // success and reused on failure.
        remoteApi.getSDKConfig(new ApiCallback<SDKConfig>() {
            @Override
            public void onSuccess(SDKConfig object) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("whiteLabel", object.isWhiteLabel());
                editor.putString("api_key", configuration.getApiKey());
                // apply() writes asynchronously, so the disk write does not delay the caller's
                // callback.
                editor.apply();
                callback.onSuccess(object);
            }

            @Override
            public void onFailure(Throwable t) {
                // The cached flag is served only when it was stored under the current API key, so
                // a changed key cannot reuse another key's config. whiteLabel defaults to false.
                String apiKey = preferences.getString("api_key", "");
                if (configuration.getApiKey().equals(apiKey)) {
                    SDKConfig config = new SDKConfig(preferences.getBoolean("whiteLabel", false));
                    callback.onSuccess(config);
                } else {
                    // The original failure is replaced by an invalid-key error, and its cause is
                    // dropped.
                    callback.onFailure(new Throwable("Invalid api key"));
                }
            }
        });
    }

    @Override
    public void getUniverse(String universeId, final ApiCallback<Universe> callback) {
        // Answers synchronously on the caller's thread with a Universe holding the given id and an
        // empty second argument. There is no lookup and no failure path.
        callback.onSuccess(new Universe(universeId, ""));
    }

    @Override
    public void getUniverses(final ApiFilter filter, final ApiCallback<List<Universe>> callback) {
        remoteApi.getUniverses(filter, callback);
    }

    @Override
    public void getUserInfo(final ApiCallback<UserInfo> callback) {
        remoteApi.getUserInfo(callback);
    }

    /**
     * Venue lookups by id, alias and name follow the local-first pattern, while venue details are
     * always fetched remotely in the background.
     */
    @Override
    public void getVenue(final String venueId, final ApiCallback<Venue> callback) {
        AsyncTask.execute(() -> {
            Venue venue = localStore.getVenue(venueId);
            if (venue != null) {
                callback.onSuccess(venue);
            } else {
                remoteApi.getVenue(venueId, callback);
            }
        });
    }

    @Override
    public void getVenueDetails(final String venueId, final ApiCallback<VenueDetails> callback) {
        AsyncTask.execute(() -> remoteApi.getVenueDetails(venueId, callback));
    }

    @Override
    public void getVenueWithAlias(final String alias, final ApiCallback<Venue> callback) {
        AsyncTask.execute(() -> {
            Venue venue = localStore.getVenueWithAlias(alias);
            if (venue != null) {
                callback.onSuccess(venue);
            } else {
                remoteApi.getVenueWithAlias(alias, callback);
            }
        });
    }

    @Override
    public void getVenueWithName(final String name, final ApiCallback<Venue> callback) {
        AsyncTask.execute(() -> {
            Venue venue = localStore.getVenueWithName(name);
            if (venue != null) {
                callback.onSuccess(venue);
            } else {
                remoteApi.getVenueWithName(name, callback);
            }
        });
    }

    @Override
    public void getVenues(final ApiFilter filter, final ApiCallback<List<Venue>> callback) {
        // Venue lists always come from the server, even when venues are stored locally.
        remoteApi.getVenues(filter, callback);
    }

    @Override
    public void reportIssue(final Issue issue, final ApiIssueCallback callback) {
        remoteApi.reportIssue(issue, callback);
    }

    @Override
    public void search(final SearchParams searchParams, final ApiCallback<List<PellatroObject>> callback) {
        // A search scoped to a stored venue and universe never reaches the server.
        if (isLocallyAvailable(searchParams)) {
            AsyncTask.execute(() -> {
                List<PellatroObject> results = localStore.search(searchParams);
                callback.onSuccess(results);
            });
        } else {
            remoteApi.search(searchParams, new ApiCallback<List<PellatroObject>>() {
                @Override
                public void onSuccess(List<PellatroObject> object) {
                    callback.onSuccess(object);
                }

                @Override
                public void onFailure(Throwable t) {
                    // On remote failure the store is searched anyway, even for a venue or universe
                    // it does not hold. The original error is passed on only when that search is
                    // empty.
                    List<PellatroObject> results = localStore.search(searchParams);
                    if (!results.isEmpty()) {
                        callback.onSuccess(results);
                    } else {
                        callback.onFailure(t);
                    }
                }
            });
        }
    }

    @Override
    public void signin(final String email, final ApiCallback<Boolean> callback) {
        remoteApi.signin(email, callback);
    }

    @Override
    public void signout(final ApiCallback<Boolean> callback) {
        remoteApi.signout(callback);
    }

    /*
     * Getters for helpers
     */

    VenueApiClient getHelper() {
        // These getters expose the shared instances, so other classes in the package reuse the
        // same store and clients.
        return helper;
    }

    LocalStore getLocalStore() {
        return localStore;
    }

    HttpPellatroApi getRemoteApi() {
        return remoteApi;
    }

    /*
     * Those methods check whether the venue and universe of the request are stored in the LocalStore
     */

    private boolean isLocallyAvailable(ApiFilter filter) {
        // Both ids must be non-null before the store is asked, so hasUniverse never receives a
        // null id.
        return (filter.getVenueId() != null && filter.getUniverseId() != null && localStore.hasUniverse(filter.getVenueId(), filter.getUniverseId()));
    }

    private boolean isLocallyAvailable(SearchParams searchParams) {
        // Applies the same rule as the filter overload, but to search parameters.
        return (searchParams.getVenueId() != null && searchParams.getUniverseId() != null && localStore.hasUniverse(searchParams.getVenueId(), searchParams.getUniverseId()));
    }
}
