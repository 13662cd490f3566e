/*
 * Turns each PellatroApi call into one OkHttp request against the configured server and hands the
 * reply to a Parser method chosen for that endpoint. The constructor splits the configured server
 * URL once into scheme, host, port and a path prefix ending in "v1/", and every request method
 * reads those fields through baseUrlBuilder, so they must stay fixed after construction. Read
 * calls issue GETs whose path holds an id or whose query comes from an ApiFilter. Direction,
 * distance, search, issue and URL-parsing calls POST a JSON body. Lookups by alias or name reuse
 * the matching list call and keep only the first element, and all replies except reportIssue's go
 * through ParsingCallback.
 */
package io.pellatro.mapwizesdk.api;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PellatroApi over HTTP with OkHttp. Every request starts from baseUrlBuilder, so each
 * one carries the api_key query parameter. Requests are enqueued through FirebasePerfOkHttpClient
 * rather than call.enqueue so the call is also reported to Firebase Performance. Results always
 * arrive asynchronously through the callbacks.
 */
class HttpPellatroApi implements PellatroApi {

    /**
     * Media type for the JSON POST bodies. The JSON bodies use it except reportIssue's, which
     * builds a plain "application/json" type without the charset parameter.
     */
    private final static MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Client obtained from PellatroApiFactory for the same configuration. Every request of this
     * instance is created from it, so any settings the factory puts on it apply to all calls.
     */
    private OkHttpClient client;

    /**
     * The API key is read from this object on every request through baseUrlBuilder. The URL parts
     * below are read from it only once, in the constructor.
     */
    private PellatroConfiguration configuration;
    private String scheme;
    private String host;
    /**
     * Either the explicit port of the server URL or, because HttpUrl.port() fills in the scheme
     * default, the standard one, for example 443 for an https URL written without a port.
     */
    private int port;
    /**
     * Relative path, with no leading slash, that the versioned endpoints are appended to. The
     * constructor always ends it with "v1/".
     */
    private String pathPrefix;

    /**
     * Derives all URL parts once. HttpUrl.get throws IllegalArgumentException when the configured
     * server URL is not a valid http or https URL, so a bad setting fails here rather than on
     * every request.
     */
    HttpPellatroApi(PellatroConfiguration configuration) {
        this.configuration = configuration;
        this.client = PellatroApiFactory.getOkHttpclient(configuration);

        // Get an HttpUrl object from the server URL string.
        HttpUrl url = HttpUrl.get(configuration.getServerUrl());
        scheme = url.scheme();
        host = url.host();
        port = url.port();
        // The non-empty path segments of the server URL come before the "v1/" API prefix, in their order.
        StringBuilder prefix = new StringBuilder();
        // Worked case: a server path of /api/ gives the segments "api" and "", the empty one is
        // skipped, and the prefix becomes "api/v1/". A bare host gives one empty segment, so the
        // prefix is just "v1/".
        for (String pathSegment : url.pathSegments()) {
            if (pathSegment.length() > 0) {
                prefix.append(pathSegment).append("/");
            }
        }
        // Each kept segment already ends with a slash and the prefix has no leading one, so
        // appending "venues" later yields "api/v1/venues" with no doubled or missing separators.
        pathPrefix = prefix + "v1/";
    }

    // Return an HttpUrl.Builder bootstrapped with the server URL and Api Key.
    private HttpUrl.Builder baseUrlBuilder() {
        // A new builder is made on each call, so path segments and query parameters added for one
        // request never leak into another. The api_key parameter is added first, so it precedes
        // any filter or endpoint parameters in the query string.
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host)
                .port(port)
                .addQueryParameter("api_key", configuration.getApiKey());
        return builder;
    }

    /**
     * Asks the server about one access key, placed as the last segment under "access/". The parser
     * ignores the response body and yields true, so the caller learns only whether ParsingCallback
     * treats the response as a success.
     */
    @Override
    public void getAccess(final String accessKey, final ApiCallback<Boolean> callback) {
        // An empty key fails at once on the calling thread and nothing is sent. The key must be
        // non-null, since length() is called on it directly.
        if(accessKey.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Access key should not be empty"));
            return;
        }

        // addPathSegments splits the joined string on "/", so prefix, "access" and the key each
        // become separately encoded segments.
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "access/" + accessKey);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, responseBody -> true));

    }

    /**
     * Fetches the universes of one venue from "venues/<id>/universes". The extra expand=true query
     * parameter travels next to api_key, and the reply is parsed as a list by
     * Parser::parseUniverses.
     */
    @Override
    public void getAccessibleUniversesForVenue(String venueId, final ApiCallback<List<Universe>> callback) {
        // Empty ids are rejected before any request is built, with the failure delivered
        // synchronously through the callback.
        if(venueId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "venues/" + venueId+ "/universes")
                .addQueryParameter("expand", "true");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseUniverses));
    }

    /**
     * Single-destination route in a given travel mode. The destination is wrapped in a one-element
     * list because setTo takes a list, and the serialized request is POSTed to "directions".
     */
    @Override
    public void getDirection(DirectionPoint from, DirectionPoint to, final DirectionMode mode, final ApiCallback<Direction> callback) {

        DirectionRequest dr = new DirectionRequest();
        dr.setFrom(from.toDirectionWrapper());
        DirectionPointWrapper toWrapper = to.toDirectionWrapper();
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        destinations.add(toWrapper);
        dr.setTo(destinations);
        dr.setMode(mode);

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "directions");

        RequestBody body;
        // Serialization runs before the request is built. A JSONException is reported as a
        // PellatroApiError with status 400 and the method returns, so the server is never
        // contacted for that call.
        try {
            body = RequestBody.create(JSON_TYPE, Serializer.serializeDirectionRequestObject(dr).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST,"Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        Call call = client.newCall(request);

        // Direction replies are turned into a Direction by Parser::parseDirection inside
        // ParsingCallback.
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseDirection));

    }

    /**
     * Same request shape as a route but with many destinations plus the includeWayfindingDistance
     * flag. It POSTs to "distances" and parses the reply with Parser::parseDistanceResponse.
     */
    @Override
    public void getDistances(DirectionPoint from, List<? extends DirectionPoint> to, final DirectionMode mode, boolean includeWayfindingDistance, final ApiCallback<DistanceResponse> callback) {
        DirectionRequest dr = new DirectionRequest();
        dr.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        // Destinations are converted in the caller's list order. An empty list is sent as an empty
        // destination array, and a null list throws here because it is iterated directly.
        for (DirectionPoint directionPoint: to) {
            destinations.add(directionPoint.toDirectionWrapper());
        }
        dr.setTo(destinations);
        dr.setMode(mode);
        dr.setIncludeWayfindingDistance(includeWayfindingDistance);

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "distances");

        RequestBody body;
        try {
            body = RequestBody.create(JSON_TYPE, Serializer.serializeDirectionRequestObject(dr).toString());
        } catch (JSONException e) {
            // As for routes, a serialization failure becomes a 400 PellatroApiError and no call is
            // enqueued.
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST,"Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        Call call = client.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseDistanceResponse));
    }

    /**
     * Lists issue types from "issuetypes". No id check is needed since the filter supplies the
     * criteria; the filter must be non-null because its method is called directly.
     */
    @Override
    public void getIssueTypes(final ApiFilter filter, final ApiCallback<List<IssueType>> callback) {

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "issuetypes");

        // The filter writes its parameters onto the same builder after api_key, so they appear in
        // the final query string of this request only.
        filter.addQueryParameters(urlBuilder);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseIssueTypes));
    }

    /**
     * Fetches one layer by id from "layers/<id>" and parses it with Parser::parseLayer; an empty
     * id fails immediately without a request.
     */
    @Override
    public void getLayer(String layerId, final ApiCallback<Layer> callback) {
        if (layerId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "layers/" + layerId);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseLayer));
    }

    /**
     * Resolves a layer alias inside one venue by running getLayers with an alias filter. When
     * several layers match, the first element of the parsed list wins; an empty list is turned
     * into a PellatroApiError with code 404.
     */
    @Override
    public void getLayerWithAlias(String layerAlias, Venue venue, final ApiCallback<Layer> callback) {

        if (layerAlias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }

        // The venue id narrows the query to that venue, so the same alias used elsewhere is not
        // returned. The venue must be non-null because getId() is called on it.
        ApiFilter filter = new ApiFilter.Builder()
                .alias(layerAlias)
                .venueId(venue.getId())
                .build();

        // The nested callback adapts the list result to a single object; it runs on whatever
        // thread delivers the getLayers result, not on the caller's thread.
        getLayers(filter, new ApiCallback<List<Layer>>() {
            @Override
            public void onSuccess(List<Layer> object) {
                if (object.size() > 0) {
                    callback.onSuccess(object.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404,"Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Transport and parse failures of the list call reach the caller unchanged, so
                // callers cannot tell them apart from a direct getLayers failure.
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Same as the alias lookup but filters on the layer name, with the first match taken and a 404
     * PellatroApiError when nothing matches.
     */
    @Override
    public void getLayerWithName(String layerName, Venue venue, final ApiCallback<Layer> callback) {
        if (layerName.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .name(layerName)
                .venueId(venue.getId())
                .build();

        getLayers(filter, new ApiCallback<List<Layer>>() {
            @Override
            public void onSuccess(List<Layer> object) {
                if (object.size() > 0) {
                    callback.onSuccess(object.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404,"Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Lists layers from "layers" with the filter's query parameters, parsed by
     * Parser::parseLayers; the alias and name lookups above are built on this call.
     */
    @Override
    public void getLayers(final ApiFilter filter, final ApiCallback<List<Layer>> callback) {

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "layers");

        filter.addQueryParameters(urlBuilder);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseLayers));
    }

    /**
     * Fetches the venue's "mainFroms" list from "venues/<id>/mainFroms"; the reply is parsed as
     * places with Parser::parsePlaces.
     */
    @Override
    public void getMainFromsForVenue(String venueId, final ApiCallback<List<Place>> callback) {
        if(venueId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "venues/" + venueId + "/mainFroms");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parsePlaces));
    }

    /**
     * Fetches the venue's "mainSearches" list. Parser::parsePellatroObject turns the reply into a
     * list of the common PellatroObject type, so entries may be of different concrete kinds.
     */
    @Override
    public void getMainSearchesForVenue(String venueId, final ApiCallback<List<PellatroObject>> callback) {
        if(venueId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "venues/" + venueId + "/mainSearches");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parsePellatroObject));
    }

    /**
     * Asks the server to interpret a URL string: it is sent as the "url" field of a JSON body
     * POSTed to "parse-url", and the reply becomes a ParsedUrlObject.
     */
    @Override
    public void getParsedUrlObject(String url, final ApiCallback<ParsedUrlObject> callback) {
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "parse-url");
        JSONObject jsonObject = new JSONObject();
        try {
            // accumulate on a fresh object simply stores the value under "url", since there is no
            // earlier value to combine it with into an array.
            jsonObject.accumulate("url", url);
            RequestBody requestBody = RequestBody.create(JSON_TYPE, jsonObject.toString());
            // The request is built and enqueued inside the try block, so a JSONException while
            // building the body also means nothing is sent.
            Request request = new Request.Builder()
                    .url(urlBuilder.build())
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseUrlObject));
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(e.getCause());
        }
    }

    /**
     * Fetches one place by id from "places/<id>" and parses it with Parser::parsePlace.
     */
    @Override
    public void getPlace(String placeId, final ApiCallback<Place> callback) {
        if(placeId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "places/" + placeId);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parsePlace));
    }

    /**
     * Fetches the extended record for a place from "places/<id>/details", which
     * Parser::parsePlaceDetails turns into a PlaceDetails.
     */
    @Override
    public void getPlaceDetails(String placeId, final ApiCallback<PlaceDetails> callback) {
        if(placeId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "places/" + placeId + "/details");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parsePlaceDetails));
    }

    /**
     * Resolves a place alias inside one venue through getPlaces with an alias and venue-id filter.
     * The first element of the result wins, and an empty result becomes a 404 PellatroApiError.
     */
    @Override
    public void getPlaceWithAlias(String placeAlias, Venue venue, final ApiCallback<Place> callback) {
        if(placeAlias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .alias(placeAlias)
                .venueId(venue.getId())
                .build();

        getPlaces(filter, new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(List<Place> object) {
                if (object.size() > 0) {
                    callback.onSuccess(object.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404,"Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Name counterpart of the place alias lookup: same venue scope, first match taken, 404
     * PellatroApiError when the list is empty.
     */
    @Override
    public void getPlaceWithName(String placeName, Venue venue, final ApiCallback<Place> callback) {
        if(placeName.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .name(placeName)
                .venueId(venue.getId())
                .build();

        getPlaces(filter, new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(List<Place> object) {
                if (object.size() > 0) {
                    callback.onSuccess(object.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404,"Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Fetches one placelist by id. The path segment is spelled "placeLists" with a capital L,
     * matching the other placelist endpoints here.
     */
    @Override
    public void getPlacelist(String placelistId, final ApiCallback<Placelist> callback) {
        if(placelistId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "placeLists/" + placelistId);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parsePlacelist));
    }

    /**
     * Resolves a placelist alias inside one venue via getPlacelists, returning the first match or
     * a 404 PellatroApiError when none is found.
     */
    @Override
    public void getPlacelistWithAlias(String placelistAlias, Venue venue, final ApiCallback<Placelist> callback) {
        if(placelistAlias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .alias(placelistAlias)
                .venueId(venue.getId())
                .build();

        getPlacelists(filter, new ApiCallback<List<Placelist>>() {
            @Override
            public void onSuccess(List<Placelist> object) {
                if (object.size() > 0) {
                    callback.onSuccess(object.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404,"Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Resolves a placelist name inside one venue via getPlacelists, with the same first-match and
     * 404 handling as the alias lookup.
     */
    @Override
    public void getPlacelistWithName(String placelistName, Venue venue, final ApiCallback<Placelist> callback) {
        if(placelistName.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .name(placelistName)
                .venueId(venue.getId())
                .build();

        getPlacelists(filter, new ApiCallback<List<Placelist>>() {
            @Override
            public void onSuccess(List<Placelist> object) {
                if (object.size() > 0) {
                    callback.onSuccess(object.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404,"Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Lists placelists from "placeLists" with the filter's query parameters;
     * Parser::parsePlacelists turns the reply into a list.
     */
    @Override
    public void getPlacelists(final ApiFilter filter, final ApiCallback<List<Placelist>> callback) {

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "placeLists");

        filter.addQueryParameters(urlBuilder);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parsePlacelists));
    }

    /**
     * Lists places matching the filter from "places". The place alias and name lookups call this
     * and keep only the first element.
     */
    @Override
    public void getPlaces(final ApiFilter filter, final ApiCallback<List<Place>> callback) {

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "places");

        filter.addQueryParameters(urlBuilder);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parsePlaces));
    }

    /**
     * Fetches the places contained in one placelist from "placeLists/<id>/places", parsed as a
     * list with Parser::parsePlaces.
     */
    @Override
    public void getPlacesForPlacelist(String placelistId, final ApiCallback<List<Place>> callback) {
        if(placelistId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "placeLists/" + placelistId + "/places");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parsePlaces));
    }

    /**
     * Fetches the SDK configuration from "sdk/config"; no parameters are sent beyond the api_key
     * every request carries.
     */
    @Override
    public void getSDKConfig(final ApiCallback<SDKConfig> callback) {

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "sdk/config");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseSDKConfig));
    }

    /**
     * Fetches one universe by id from "universes/<id>" and parses it with Parser::parseUniverse.
     * The id must be non-null because it is concatenated into the path.
     */
    @Override
    public void getUniverse(String universeId, final ApiCallback<Universe> callback) {
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "universes/" + universeId);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseUniverse));
    }

    /**
     * Lists universes matching the filter from "universes", sharing Parser::parseUniverses with
     * the per-venue universe call.
     */
    @Override
    public void getUniverses(final ApiFilter filter, final ApiCallback<List<Universe>> callback) {
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "universes");

        filter.addQueryParameters(urlBuilder);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseUniverses));
    }

    /**
     * Fetches the current user's info. No user id is sent; the path "users/me" names the caller,
     * and the reply is parsed by Parser::parseUser.
     */
    @Override
    public void getUserInfo(final ApiCallback<UserInfo> callback) {
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "users/me");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseUser));

    }

    /**
     * Fetches one venue by id from "venues/<id>"; the venue alias and name lookups go through
     * getVenues instead.
     */
    @Override
    public void getVenue(String venueId, final ApiCallback<Venue> callback) {
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "venues/" +venueId);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseVenue));
    }

    /**
     * Fetches the extended venue record from "venues/<id>/details", parsed into VenueDetails.
     */
    @Override
    public void getVenueDetails(String venueId, final ApiCallback<VenueDetails> callback) {
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "venues/" +venueId + "/details");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseVenueDetails));
    }

    /**
     * Resolves a venue by alias. Unlike the place, layer and placelist lookups, there is no venue
     * to scope by, so the filter carries only the alias and the first venue returned wins.
     */
    @Override
    public void getVenueWithAlias(String venueAlias, final ApiCallback<Venue> callback) {
        if(venueAlias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .alias(venueAlias)
                .build();

        getVenues(filter, new ApiCallback<List<Venue>>() {
            @Override
            public void onSuccess(List<Venue> object) {
                if (object.size() > 0) {
                    callback.onSuccess(object.get(0));
                } else {
                    // Both alias and name lookups report an empty match list as this 404
                    // PellatroApiError rather than as success with null.
                    callback.onFailure(new PellatroApiError(404,"Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Resolves a venue by name across all venues visible to the API key, returning the first
     * element of the getVenues result.
     */
    @Override
    public void getVenueWithName(String venueName, final ApiCallback<Venue> callback) {
        if(venueName.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .name(venueName)
                .build();

        getVenues(filter, new ApiCallback<List<Venue>>() {
            @Override
            public void onSuccess(List<Venue> object) {
                if (object.size() > 0) {
                    callback.onSuccess(object.get(0));
                } else {
                    callback.onFailure(new PellatroApiError(404,"Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Lists venues matching the filter from "venues". It is the base call for the venue alias and
     * name lookups.
     */
    @Override
    public void getVenues(final ApiFilter filter, final ApiCallback<List<Venue>> callback) {
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "venues");

        filter.addQueryParameters(urlBuilder);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseVenues));
    }

    /**
     * Posts a serialized issue to "issues" with a hand-written OkHttp callback instead of
     * ParsingCallback, because error replies are parsed as well: a non-2xx body becomes an
     * IssueError.
     */
    @Override
    public void reportIssue(Issue issue, final ApiIssueCallback callback) {
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "issues");
        String json = null;
        try {
            json = Serializer.serializeIssue(issue).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This body uses a media type without the charset parameter, unlike the other JSON POSTs
        // in this class.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                // Transport failures such as no connection or a timeout arrive as an IOException
                // and go to onParseError; onFailure is kept for error bodies the server returned.
                callback.onParseError(exception);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        // response.body().string() reads the whole body and closes it, so it can
                        // be read only once per response; each branch reads it exactly once.
                        Issue issue = Parser.parseIssue(response.body().string());
                        callback.onSuccess(issue);
                    } else {
                        // A non-2xx status is not treated as a plain failure: its body is parsed
                        // so the caller gets the server's error details as an IssueError.
                        IssueError issueError = Parser.parseIssueError(response.body().string());
                        callback.onFailure(issueError);
                    }
                } catch (JSONException e) {
                    // Malformed JSON in either a success or an error body ends in onParseError,
                    // the same method used for transport failures.
                    e.printStackTrace();
                    callback.onParseError(e);
                }
            }
        });
    }

    /**
     * Runs a search by POSTing the JSON from searchParams.toJson() to "search".
     * Parser::parseSearchResponse turns the reply into a list of PellatroObject.
     */
    @Override
    public void search(SearchParams searchParams, final ApiCallback<List<PellatroObject>> callback) {
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "search");

        RequestBody body = RequestBody.create(JSON_TYPE, searchParams.toJson().toString());
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseSearchResponse));
    }

    /**
     * Sends the token as the last path segment under "auth/token/". This path is appended right
     * after the host rather than under pathPrefix, so neither the server URL's own path nor "v1/"
     * is part of it.
     */
    @Override
    public void signin(String token, ApiCallback<Boolean> callback) {
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments("auth/token/" + token);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        // As with getAccess, the body is ignored and true stands for a successful reply.
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, responseBody -> true));
    }

    /**
     * Signs out with a GET to "auth/signout/". It also sits outside pathPrefix, and the trailing
     * slash of the string gives an empty final segment, so the URL path ends in "/auth/signout/".
     */
    @Override
    public void signout(ApiCallback<Boolean> callback) {
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments("auth/signout/");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, responseBody -> true));
    }

    /**
     * Asks whether a venue's data changed for one universe since a given moment. The timestamp is
     * written in decimal without unit conversion, for example 1500 becomes since=1500, so the
     * server receives the caller's unit as is.
     */
    public void hasChanged(Venue venue, Universe universe, long timestamp, final ApiCallback<Boolean> callback) {
        // Venue and universe must both be non-null, because their ids are read directly into the
        // path and the query.
        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "venues/" + venue.getId() + "/hasChanged")
                .addQueryParameter("universeId", universe.getId())
                .addQueryParameter("since", "" + timestamp);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseHasChangedResponse));
    }

    /**
     * Single-destination route that sets an accessibility flag instead of a travel mode. The mode
     * is never set on this request, so what the body holds for it depends on Serializer and
     * DirectionRequest.
     */
    @Override
    public void getDirection(DirectionPoint from, DirectionPoint to, boolean isAccessible, final ApiCallback<Direction> callback) {

        DirectionRequest dr = new DirectionRequest();
        dr.setFrom(from.toDirectionWrapper());
        DirectionPointWrapper toWrapper = to.toDirectionWrapper();
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        destinations.add(toWrapper);
        dr.setTo(destinations);
        // Boolean.valueOf gives a boxed value that is never null here, whatever setAccessible does
        // with it.
        dr.setAccessible(Boolean.valueOf(isAccessible));

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "directions");

        RequestBody body;
        try {
            body = RequestBody.create(JSON_TYPE, Serializer.serializeDirectionRequestObject(dr).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST,"Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        Call call = client.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseDirection));

    }

    /**
     * Distance variant driven by the accessibility flag instead of a travel mode; the destinations
     * keep the caller's order and includeWayfindingDistance is passed through unchanged.
     */
    @Override
    public void getDistances(DirectionPoint from, List<? extends DirectionPoint> to, boolean isAccessible, boolean includeWayfindingDistance, final ApiCallback<DistanceResponse> callback) {
        DirectionRequest dr = new DirectionRequest();
        dr.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        for (DirectionPoint directionPoint: to) {
            destinations.add(directionPoint.toDirectionWrapper());
        }
        dr.setTo(destinations);
        dr.setAccessible(Boolean.valueOf(isAccessible));
        dr.setIncludeWayfindingDistance(includeWayfindingDistance);

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "distances");

        RequestBody body;
        try {
            body = RequestBody.create(JSON_TYPE, Serializer.serializeDirectionRequestObject(dr).toString());
        } catch (JSONException e) {
            // A serialization error is reported as a 400 PellatroApiError and nothing is enqueued,
            // the same as for the mode-based distance call.
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST,"Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        Call call = client.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseDistanceResponse));
    }

    /**
     * Multi-destination route in a travel mode. Destinations are converted in the caller's order
     * and the whole list is sent in one POST to "directions".
     */
    @Override
    public void getDirection(DirectionPoint from, List<? extends DirectionPoint> to, final DirectionMode mode, final ApiCallback<Direction> callback) {

        DirectionRequest dr = new DirectionRequest();
        dr.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        for (DirectionPoint directionPoint: to) {
            destinations.add(directionPoint.toDirectionWrapper());
        }
        dr.setTo(destinations);
        dr.setMode(mode);

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "directions");

        RequestBody body;
        try {
            body = RequestBody.create(JSON_TYPE, Serializer.serializeDirectionRequestObject(dr).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST,"Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        Call call = client.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseDirection));

    }

    /**
     * Multi-destination route with the accessibility flag instead of a travel mode. It uses the
     * same endpoint and parser as the other direction calls.
     */
    @Override
    public void getDirection(DirectionPoint from, List<? extends DirectionPoint> to, boolean isAccessible, final ApiCallback<Direction> callback) {

        DirectionRequest dr = new DirectionRequest();
        dr.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        for (DirectionPoint directionPoint: to) {
            destinations.add(directionPoint.toDirectionWrapper());
        }
        dr.setTo(destinations);
        dr.setAccessible(Boolean.valueOf(isAccessible));

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "directions");

        RequestBody body;
        try {
            body = RequestBody.create(JSON_TYPE, Serializer.serializeDirectionRequestObject(dr).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST,"Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        Call call = client.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseDirection));

    }

    /**
     * Multi-destination route that also lists points to exclude and sets an optimize flag. Both
     * lists keep the caller's order and may be empty, but neither may be null, since each is
     * iterated directly.
     */
    @Override
    public void getDirection(DirectionPoint from, List<? extends DirectionPoint> to, List<? extends DirectionPoint> exclude, DirectionMode mode, boolean optimize, final ApiCallback<Direction> callback) {

        DirectionRequest dr = new DirectionRequest();
        dr.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        for (DirectionPoint directionPoint: to) {
            destinations.add(directionPoint.toDirectionWrapper());
        }
        dr.setTo(destinations);
        // Excluded points go through the same toDirectionWrapper conversion as destinations, so
        // any DirectionPoint type accepted as a destination can also be excluded.
        List<DirectionPointWrapper> excludedElements = new ArrayList<>();
        for (DirectionPoint directionPoint: exclude) {
            excludedElements.add(directionPoint.toDirectionWrapper());
        }
        dr.setExclude(excludedElements);
        dr.setMode(mode);
        dr.setOptimize(optimize);

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "directions");

        RequestBody body;
        try {
            body = RequestBody.create(JSON_TYPE, Serializer.serializeDirectionRequestObject(dr).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST,"Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        Call call = client.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseDirection));

    }

    /**
     * Same as the exclude-and-optimize route above but with the accessibility flag in place of a
     * travel mode.
     */
    @Override
    public void getDirection(DirectionPoint from, List<? extends DirectionPoint> to, List<? extends DirectionPoint> exclude, boolean isAccessible, boolean optimize, final ApiCallback<Direction> callback) {

        DirectionRequest dr = new DirectionRequest();
        dr.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        for (DirectionPoint directionPoint: to) {
            destinations.add(directionPoint.toDirectionWrapper());
        }
        dr.setTo(destinations);
        List<DirectionPointWrapper> excludedElements = new ArrayList<>();
        for (DirectionPoint directionPoint: exclude) {
            excludedElements.add(directionPoint.toDirectionWrapper());
        }
        dr.setExclude(excludedElements);
        dr.setAccessible(Boolean.valueOf(isAccessible));
        dr.setOptimize(optimize);

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "directions");

        RequestBody body;
        try {
            body = RequestBody.create(JSON_TYPE, Serializer.serializeDirectionRequestObject(dr).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST,"Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        Call call = client.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseDirection));

    }

    /**
     * Single destination with exclusions and optimize in a travel mode. The one destination is
     * still wrapped in a list, so the request shape matches the multi-destination forms.
     */
    @Override
    public void getDirection(DirectionPoint from, DirectionPoint to, List<? extends DirectionPoint> exclude, DirectionMode mode, boolean optimize, final ApiCallback<Direction> callback) {

        DirectionRequest dr = new DirectionRequest();
        dr.setFrom(from.toDirectionWrapper());
        DirectionPointWrapper toWrapper = to.toDirectionWrapper();
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        destinations.add(toWrapper);
        dr.setTo(destinations);
        List<DirectionPointWrapper> excludedElements = new ArrayList<>();
        for (DirectionPoint directionPoint: exclude) {
            excludedElements.add(directionPoint.toDirectionWrapper());
        }
        dr.setExclude(excludedElements);
        dr.setMode(mode);
        dr.setOptimize(optimize);

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "directions");

        RequestBody body;
        try {
            body = RequestBody.create(JSON_TYPE, Serializer.serializeDirectionRequestObject(dr).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST,"Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        Call call = client.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseDirection));

    }

    /**
     * Single destination with exclusions and optimize, using the accessibility flag. It
     * serializes, POSTs and parses exactly as the other direction overloads do.
     */
    @Override
    public void getDirection(DirectionPoint from, DirectionPoint to, List<? extends DirectionPoint> exclude, boolean isAccessible, boolean optimize, final ApiCallback<Direction> callback) {

        DirectionRequest dr = new DirectionRequest();
        dr.setFrom(from.toDirectionWrapper());
        DirectionPointWrapper toWrapper = to.toDirectionWrapper();
        List<DirectionPointWrapper> destinations = new ArrayList<>();
        destinations.add(toWrapper);
        dr.setTo(destinations);
        List<DirectionPointWrapper> excludedElements = new ArrayList<>();
        for (DirectionPoint directionPoint: exclude) {
            excludedElements.add(directionPoint.toDirectionWrapper());
        }
        dr.setExclude(excludedElements);
        dr.setAccessible(Boolean.valueOf(isAccessible));
        dr.setOptimize(optimize);

        HttpUrl.Builder urlBuilder = baseUrlBuilder()
                .addPathSegments(pathPrefix + "directions");

        RequestBody body;
        try {
            body = RequestBody.create(JSON_TYPE, Serializer.serializeDirectionRequestObject(dr).toString());
        } catch (JSONException e) {
            // A serialization failure is reported as a 400 PellatroApiError before any request
            // exists, so the callback gets exactly one result either way.
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST,"Serialization error"));
            return;
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        Call call = client.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new ParsingCallback<>(callback, Parser::parseDirection));

    }
}
