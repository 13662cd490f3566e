/*
 * Posts a JSON array of telemetry events to the telemetry endpoint of the configured server and
 * reports the outcome asynchronously through an ApiCallback. eventsToJSONString builds the request
 * body from TelemetryEvent objects. postEvents sends that body over the SDK's OkHttp client with
 * Firebase performance tracing.
 */
package io.pellatro.mapwizesdk.telemetry;

import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.PellatroApiError;
import io.pellatro.mapwizesdk.api.PellatroApiFactory;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

class TelemetryApi {

    static void postEvents(PellatroConfiguration configuration, String eventsString, Boolean test, final ApiCallback<Boolean> callback) {
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        HttpUrl serverUrl = HttpUrl.get(configuration.getServerUrl());
        // Only the scheme, host and port of the configured server URL are kept, so any path in it
        // is replaced by v1/telemetry; the API key travels as a query parameter.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverUrl.scheme())
                .host(serverUrl.host())
                .port(serverUrl.port())
                .addPathSegments("v1/telemetry")
                .addQueryParameter("api_key", configuration.getApiKey());
        if (test) {
            urlBuilder.addQueryParameter("test", "true");
        }
        HttpUrl httpUrl = urlBuilder.build();
        RequestBody requestBody = RequestBody.create(JSON, eventsString);
        Request request = new Request.Builder()
                .url(httpUrl)
                .post(requestBody)
                .build();

        OkHttpClient client = PellatroApiFactory.getOkHttpclient(configuration);

        Call call = client.newCall(request);

        // The request runs asynchronously, so these callback methods run on an OkHttp worker
        // thread rather than the caller's thread.
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TelemetryApi", "can't post eventList :" + e.getMessage());
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A 404 is not treated as a failure, but reported as not posted
                if (response.isSuccessful() || response.code() == 404) {
                    response.close();
                    // The body is not read, so closing releases the connection; onSuccess gets
                    // true for a 2xx and false for a 404.
                    callback.onSuccess(response.code() != 404);
                } else {
                    // string() reads the whole body and closes the response, and the error carries
                    // the HTTP status with that text.
                    callback.onFailure(new PellatroApiError(response.code(), response.body().string()));
                }
            }
        });
    }

    static String eventsToJSONString(List<TelemetryEvent> eventList) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        // Events keep list order, and an empty list yields the string [].
        for (TelemetryEvent now : eventList) {
            jsonArray.put(now.toJSON());
        }
        return jsonArray.toString();
    }
}
