/*
 * Builds and sends asynchronous HTTP GET requests for a venue list, one venue's metadata, and one
 * venue's content for a given floor and universe. The constructor splits the configured server URL
 * once into scheme, host, port and a base path ending in "v1/". Each request method reuses those
 * parts to assemble its URL, always adding the configured API key as a query parameter. Each
 * method then optionally forces revalidation with a Cache-Control header. Finally it enqueues the
 * call through FirebasePerfOkHttpClient, with a GeoJsonCallbackHelper that pairs the caller's
 * callback with the matching VenueResponseParser method.
 */
package io.pellatro.mapwizesdk.api;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

class VenueApiClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private PellatroConfiguration configuration;

    private OkHttpClient httpClient;
    /**
     * Scheme, host, port and base path are derived from the server URL in the constructor and stay
     * fixed for the client's lifetime.
     */
    private String scheme;
    private String host;
    private int port;
    private String basePath;

    VenueApiClient(PellatroConfiguration configuration) {
        this.configuration = configuration;
        this.httpClient = PellatroApiFactory.getOkHttpclient(configuration);
        // HttpUrl.parse returns null for a string it cannot parse, in which case the next line
        // throws a NullPointerException and construction fails.
        HttpUrl url = HttpUrl.parse(configuration.getServerUrl());
        scheme = url.scheme();
        host = url.host();
        port = url.port();
        // Prefix the API version with the server URL's own path segments
        basePath = "";
        for (String pathSegment: url.pathSegments()) {
            if (pathSegment.length() > 0) {
                basePath = basePath + pathSegment + "/";
            }
        }
        basePath = basePath + "v1/";
    }

    void getVenues(ApiFilter filter,
                   boolean allowLocalCache,
                   final GeoJsonApiCallback<VenuesResponse> callback) {
        // addPathSegments splits on "/", so basePath + "sdk/venues" becomes separate segments such
        // as api, v1, sdk, venues rather than one encoded segment.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(scheme)
                .host(host).port(port)
                .addPathSegments(basePath + "sdk/venues")
                .addQueryParameter("api_key", configuration.getApiKey());
        // The filter appends its own query parameters to the same builder after the API key.
        filter.addQueryParameters(urlBuilder);
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
        // max-age=0 makes the request revalidate with the server instead of accepting a cached
        // copy; the same flag is also passed to the callback helper.
        if (!allowLocalCache) {
            requestBuilder.addHeader("Cache-Control", "max-age=0");
        }
        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new GeoJsonCallbackHelper<VenuesResponse>(callback, VenueResponseParser::parseVenues, allowLocalCache));
    }

    void getVenueMetadata(String venueId,
                          boolean allowLocalCache,
                          final GeoJsonApiCallback<VenueMetadataResponse> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(scheme)
                .host(host).port(port)
                .addPathSegments(basePath + "sdk/venues/" + venueId)
                .addQueryParameter("api_key", configuration.getApiKey());
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
        if (!allowLocalCache) {
            requestBuilder.addHeader("Cache-Control", "max-age=0");
        }
        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new GeoJsonCallbackHelper<VenueMetadataResponse>(callback, VenueResponseParser::parseVenueMetadata, allowLocalCache));
    }

    void getVenueContent(String venueId,
                         String universeId,
                         Double floor,
                         boolean allowLocalCache,
                         final GeoJsonApiCallback<VenueContentResponse> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme(scheme)
                .host(host).port(port)
                .addPathSegments(basePath + "sdk/venues/" + venueId + "/content")
                .addQueryParameter("api_key", configuration.getApiKey())
                .addQueryParameter("floor", floor.toString())
                .addQueryParameter("universeId", universeId);
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
        if (!allowLocalCache) {
            requestBuilder.addHeader("Cache-Control", "max-age=0");
        }
        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new GeoJsonCallbackHelper<VenueContentResponse>(callback, VenueResponseParser::parseVenueContent, allowLocalCache));
    }
}
