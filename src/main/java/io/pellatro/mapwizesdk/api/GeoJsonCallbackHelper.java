/*
 * Bridges an OkHttp Callback to a GeoJsonApiCallback. onResponse reads the body, rejects
 * cache-only answers unless they are allowed, turns HTTP errors into PellatroApiError and hands
 * the body to the ResponseParser. Each branch returns after notifying, so every call reports
 * exactly one outcome.
 */
package io.pellatro.mapwizesdk.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Parses a GeoJSON endpoint answer for a GeoJsonApiCallback. An answer served from the HTTP cache
 * alone (offline) is refused unless the local cache is allowed.
 */
class GeoJsonCallbackHelper<T> implements Callback {

    interface ResponseParser<T> {
        T parse(String body) throws JSONException;
    }

    private final GeoJsonApiCallback<T> callback;
    private final ResponseParser<T> parser;
    private final boolean allowLocalCache;

    GeoJsonCallbackHelper(GeoJsonApiCallback<T> callback, ResponseParser<T> parser, boolean allowLocalCache) {
        this.callback = callback;
        this.parser = parser;
        this.allowLocalCache = allowLocalCache;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.onFailure(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read first and only once, since an OkHttp response body can be consumed a
        // single time; a missing body becomes an empty string.
        String body = response.body() != null ? response.body().string() : "";
        // A cache response with no network response means OkHttp served the answer from its cache
        // alone. This check runs before the success check, so a cached 200 is still refused with
        // 504.
        if (!allowLocalCache && response.networkResponse() == null && response.cacheResponse() != null) {
            callback.onFailure(new PellatroApiError(504, "Only a cached answer is available"));
            return;
        }
        if (!response.isSuccessful()) {
            // An empty error body falls back to the HTTP status message.
            callback.onFailure(new PellatroApiError(response.code(), body.length() > 0 ? body : response.message()));
            return;
        }
        T result;
        try {
            result = parser.parse(body);
        } catch (JSONException | RuntimeException e) {
            callback.onFailure(new PellatroParseError("Cannot parse response of " + call.request().url().encodedPath(), e));
            return;
        }
        callback.onSuccess(result);
    }
}
