/*
 * Adapts an OkHttp callback to an ApiCallback so that callers only ever see a parsed result or an
 * exception. Network failures are passed through untouched. Non-2xx answers and bodies the parser
 * rejects are turned into typed errors before reaching onFailure.
 */
package io.pellatro.mapwizesdk.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Turns an OkHttp answer into the ApiCallback result: the body of a successful answer goes
 * through the parser, any other status becomes a PellatroApiError.
 */
class ParsingCallback<T> implements Callback {

    interface ResponseParser<T> {
        T parse(String body) throws JSONException;
    }

    private final ApiCallback<T> callback;
    private final ResponseParser<T> parser;

    ParsingCallback(ApiCallback<T> callback, ResponseParser<T> parser) {
        this.callback = callback;
        this.parser = parser;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.onFailure(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read once into a string because an OkHttp body can be consumed only once, so
        // both the error path and the parser use this copy. A missing body becomes "".
        String body = response.body() != null ? response.body().string() : "";
        if (!response.isSuccessful()) {
            // An empty error body falls back to the HTTP status message. For example, a 404 with
            // no body reports the reason phrase.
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
        // onSuccess runs outside the try, so an exception thrown by the caller's handler is not
        // reported as a parse error.
        callback.onSuccess(result);
    }
}
