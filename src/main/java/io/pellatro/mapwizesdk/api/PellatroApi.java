/*
 * Declares the asynchronous API for users, search, directions, distances and venue content such as
 * layers, universes, placelists, venues and places. Every method returns void and hands its result
 * to a callback instead, mostly an ApiCallback typed with the result. Lookups come in by-filter,
 * by-id, by-alias and by-name forms. Alias and name lookups for layers, placelists and places are
 * scoped to a Venue.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

public interface PellatroApi {

    void  getUserInfo(
            ApiCallback<UserInfo> callback
    );

    /**
     * The key is the only value passed in, and the outcome arrives as a Boolean through the
     * callback.
     */
    void  signin(
            String key,
            ApiCallback<Boolean> callback
    );

    void  signout(
            ApiCallback<Boolean> callback
    );

    void  search(
            SearchParams params,
            ApiCallback<List<PellatroObject>> callback
    );

    /**
     * The getDirection overloads vary along three axes: one destination or a list, an optional
     * options list, and either a DirectionMode or a plain accessible flag. Every form delivers a
     * single Direction.
     */
    void  getDirection(
            DirectionPoint from,
            DirectionPoint to,
            DirectionMode mode,
            ApiCallback<Direction> callback
    );

    void  getDirection(
            DirectionPoint from,
            DirectionPoint to,
            boolean accessible,
            ApiCallback<Direction> callback
    );

    void  getDirection(
            DirectionPoint from,
            List<? extends DirectionPoint> to,
            DirectionMode mode,
            ApiCallback<Direction> callback
    );

    void  getDirection(
            DirectionPoint from,
            List<? extends DirectionPoint> to,
            boolean accessible,
            ApiCallback<Direction> callback
    );

    void  getDirection(
            DirectionPoint from,
            List<? extends DirectionPoint> to,
            List<? extends DirectionPoint> options,
            DirectionMode mode,
            boolean accessible,
            ApiCallback<Direction> callback
    );

    /**
     * The overloads that take an optimize flag pair it with accessible instead of a DirectionMode.
     */
    void  getDirection(
            DirectionPoint from,
            List<? extends DirectionPoint> to,
            List<? extends DirectionPoint> options,
            boolean accessible,
            boolean optimize,
            ApiCallback<Direction> callback
    );

    void  getDirection(
            DirectionPoint from,
            DirectionPoint to,
            List<? extends DirectionPoint> options,
            DirectionMode mode,
            boolean accessible,
            ApiCallback<Direction> callback
    );

    void  getDirection(
            DirectionPoint from,
            DirectionPoint to,
            List<? extends DirectionPoint> options,
            boolean accessible,
            boolean optimize,
            ApiCallback<Direction> callback
    );

    /**
     * Distances from one origin to a list of destinations come back as one DistanceResponse. As
     * with getDirection, one form takes accessible with optimize and the other takes a
     * DirectionMode with accessible.
     */
    void  getDistances(
            DirectionPoint from,
            List<? extends DirectionPoint> destinations,
            boolean accessible,
            boolean optimize,
            ApiCallback<DistanceResponse> callback
    );

    void  getDistances(
            DirectionPoint from,
            List<? extends DirectionPoint> destinations,
            DirectionMode mode,
            boolean accessible,
            ApiCallback<DistanceResponse> callback
    );

    void  getLayers(
            ApiFilter filter,
            ApiCallback<List<Layer>> callback
    );

    void  getLayer(
            String id,
            ApiCallback<Layer> callback
    );

    /**
     * Alias and name lookups for a layer need the Venue, whereas getLayer takes only the id.
     */
    void  getLayerWithAlias(
            String alias,
            Venue venue,
            ApiCallback<Layer> callback
    );

    void  getLayerWithName(
            String name,
            Venue venue,
            ApiCallback<Layer> callback
    );

    void  getUniverses(
            ApiFilter filter,
            ApiCallback<List<Universe>> callback
    );

    void  getUniverse(
            String id,
            ApiCallback<Universe> callback
    );

    void  getAccess(
            String organizationId,
            ApiCallback<Boolean> callback
    );

    void  getIssueTypes(
            ApiFilter filter,
            ApiCallback<List<IssueType>> callback
    );

    void  getPlacelists(
            ApiFilter filter,
            ApiCallback<List<Placelist>> callback
    );

    void  getPlacelist(
            String id,
            ApiCallback<Placelist> callback
    );

    void  getPlacelistWithAlias(
            String alias,
            Venue venue,
            ApiCallback<Placelist> callback
    );

    void  getPlacelistWithName(
            String name,
            Venue venue,
            ApiCallback<Placelist> callback
    );

    void  getVenues(
            ApiFilter filter,
            ApiCallback<List<Venue>> callback
    );

    void  getVenue(
            String id,
            ApiCallback<Venue> callback
    );

    /**
     * Venue lookups by alias or name take no scope, unlike those for layers, placelists and
     * places.
     */
    void  getVenueWithAlias(
            String alias,
            ApiCallback<Venue> callback
    );

    void  getVenueWithName(
            String name,
            ApiCallback<Venue> callback
    );

    /**
     * The only method that starts from a URL string. The parsed result arrives as a
     * ParsedUrlObject.
     */
    void getParsedUrlObject(String url, ApiCallback<ParsedUrlObject> callback);

    void  getPlaces(
            ApiFilter filter,
            ApiCallback<List<Place>> callback
    );

    void  getPlace(
            String id,
            ApiCallback<Place> callback
    );

    void  getPlacesForPlacelist(
            String placelistId,
            ApiCallback<List<Place>> callback
    );

    void getPlaceWithAlias(String alias, Venue venue, ApiCallback<Place> callback);

    void getPlaceWithName(String name, Venue venue, ApiCallback<Place> callback);

    /**
     * Takes a venue id string rather than a Venue, as do getVenueDetails, getMainFromsForVenue and
     * getMainSearchesForVenue.
     */
    void  getAccessibleUniversesForVenue(
            String venueId,
            ApiCallback<List<Universe>> callback
    );

    void  getSDKConfig(
            ApiCallback<SDKConfig> callback
    );

    void  getVenueDetails(
            String venueId,
            ApiCallback<VenueDetails> callback
    );

    void  getPlaceDetails(
            String placeId,
            ApiCallback<PlaceDetails> callback
    );

    /**
     * The only method whose result goes to an ApiIssueCallback rather than an ApiCallback.
     */
    void reportIssue(Issue issue, ApiIssueCallback callback);

    void getMainFromsForVenue(String venueId, ApiCallback<List<Place>> callback);

    /**
     * Delivers PellatroObject results, the same element type that search returns.
     */
    void getMainSearchesForVenue(String venueId, ApiCallback<List<PellatroObject>> callback);
}
