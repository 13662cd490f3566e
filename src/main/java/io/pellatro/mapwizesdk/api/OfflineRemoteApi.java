/*
 * Downloads a venue's data from the server described by the configuration so it can be used
 * offline. The calls fetch places (following "next" page links), venue content, metadata, one
 * GeoJSON object per floor, and tile zip files per layer and zoom level, and check whether a venue
 * has changed. Each JSON call builds a URL from the scheme, host, port and path prefix parsed once
 * in the constructor, adds the API key and runs through the shared OkHttp client. Zip downloads
 * stream to app storage and report percentages through a listener, which are averaged over zoom
 * levels and then over layers.
 */
package io.pellatro.mapwizesdk.api;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OfflineRemoteApi {

    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Supplies the API key added as "api_key" to every request built from the parsed base URL.
     */
    private PellatroConfiguration configuration;
    /**
     * Shared client used by every request here, including the page and zip downloads that use
     * absolute URLs.
     */
    private OkHttpClient httpClient;
    /**
     * The base URL is split into scheme, host and port so each request can rebuild it with
     * HttpUrl.Builder and add its own path and query.
     */
    private String scheme;
    private String host;
    private int port;
    /**
     * Path segments put before every endpoint path; it always ends in "v1/".
     */
    private String pathPrefix;

    OfflineRemoteApi (PellatroConfiguration pellatroConfiguration) {
        this.configuration = pellatroConfiguration;
        this.httpClient = PellatroApiFactory.getOkHttpclient(pellatroConfiguration);

        // HttpUrl.get rejects a malformed server URL with IllegalArgumentException, so
        // construction fails there; port() gives the scheme's default (for example 443 for https)
        // when none is written.
        HttpUrl url = HttpUrl.get(pellatroConfiguration.getServerUrl());
        scheme = url.scheme();
        host = url.host();
        port = url.port();

        pathPrefix = "v1/";
        // Each non-empty segment is put before "v1/": for segments ["api", "maps"] the prefix goes
        // "v1/" to "api/v1/" to "api/maps/v1/"; a bare host, or the empty segment after a trailing
        // slash, adds nothing.
        for (String pathPiece : url.pathSegments()) {
            if (pathPiece.length() > 0){
                pathPrefix = pathPrefix.substring(0, pathPrefix.length() - "v1/".length()) + pathPiece + "/v1/";
            }
        }

    }

    /**
     * Fetches only the first page of a venue's places for one universe; getAllVenuePlaces follows
     * the remaining pages.
     */
    private JSONObject downloadVenuePlaces (Venue venue, Universe universe) throws OfflineException {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host).port(port)
                .addPathSegments(pathPrefix + "content/venues/" + venue.getId() + "/places")
                .addQueryParameter("api_key", configuration.getApiKey())
                .addQueryParameter("universeId", universe.getId())
                .addQueryParameter("offline", "true");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("Cache-Control", "max-age=" + 0)
                .build();

        Response response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));

            // On a non-2xx status the response is closed before throwing, with the HTTP status
            // message as the cause; IO and JSON parse errors are wrapped with the same message.
            if (response.isSuccessful()) {
                return Parser.parseJSONObject(response.body().string());
            } else {
                response.close();
                throw new OfflineException("Failed to download venue places", new Throwable(response.message()));
            }
        } catch (IOException | JSONException e) {
            throw new OfflineException("Failed to download venue places", e);
        }
    }

    /**
     * Merges the places of every page into one array, in page order; a page without a "places"
     * array ends it with an OfflineException.
     */
    JSONArray getAllVenuePlaces (Venue venue, Universe universe) throws OfflineException {
        JSONArray placesArray = new JSONArray();
        JSONObject response = downloadVenuePlaces(venue, universe);
        try {
            JSONArray places =  response.getJSONArray("places");
            for (int i = 0; i < places.length(); i++){
                placesArray.put(places.get(i));
            }

            String nextUrl;
            JSONObject next;
            // A missing "next" key yields the fallback "null", which ends the loop, so a response
            // with no "next" means a single page.
            for (nextUrl = response.optString("next", "null");
                 !nextUrl.equals("null");
                 nextUrl = next.optString("next", "null")) {
                // The next URL is used as given, so it must already carry whatever query it needs;
                // no API key or cache header is added.
                next = downloadPage(nextUrl);
                JSONArray nextPlaces = next.getJSONArray("places");
                for (int i = 0; i < nextPlaces.length(); i++){
                    placesArray.put(nextPlaces.get(i));
                }
            }
            return placesArray;
        } catch (JSONException e) {
            throw new OfflineException("Failed to download venue places", e);
        }
    }


    /**
     * Fetches the whole content document of one venue for one universe in a single request.
     */
    JSONObject downloadVenueContent (Venue venue, Universe universe) throws OfflineException {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host).port(port)
                .addPathSegments(pathPrefix + "content/venues/" + venue.getId())
                .addQueryParameter("api_key", configuration.getApiKey())
                .addQueryParameter("universeId", universe.getId())
                .addQueryParameter("offline", "true");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("Cache-Control", "max-age=" + 0)
                .build();
        Response response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));

            if (response.isSuccessful()) {
                return Parser.parseJSONObject(response.body().string());
            } else {
                response.close();
                throw new OfflineException("Failed to download venue content", new Throwable(response.message()));
            }
        } catch (IOException | JSONException e) {
            throw new OfflineException("Failed to download venue content", e);
        }
    }

    /**
     * Fetches the venue's SDK metadata; unlike the content calls it takes no universe.
     */
    JSONObject downloadVenueMetadata (Venue venue) throws OfflineException {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host).port(port)
                .addPathSegments(pathPrefix + "sdk/venues/" + venue.getId())
                .addQueryParameter("api_key", configuration.getApiKey());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("Cache-Control", "max-age=" + 0)
                .build();
        Response response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));

            if (response.isSuccessful()) {
                return Parser.parseJSONObject(response.body().string());
            } else {
                response.close();
                throw new OfflineException("Failed to download venue metadata", new Throwable(response.message()));
            }
        } catch (IOException | JSONException e) {
            throw new OfflineException("Failed to download venue metadata", e);
        }
    }

    /**
     * Runs one GET on an absolute page URL taken from a previous response and parses its body as a
     * JSON object.
     */
    private JSONObject downloadPage(String nextUrl) throws OfflineException {
        Request request = new Request.Builder()
                .url(nextUrl)
                .build();
        Response response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));

            if (response.isSuccessful()) {
                return Parser.parseJSONObject(response.body().string());
            } else {
                response.close();
                throw new OfflineException("Failed to download venue places", new Throwable(response.message()));
            }
        } catch (IOException | JSONException e) {
            throw new OfflineException("Failed to download venue places", e);
        }
    }

    /**
     * Makes one request per floor, one after another; the result keeps the order of the floors
     * list, and the first failing floor aborts the whole call.
     */
    JSONArray downloadVenueGeojsons(Venue venue, Universe universe, List<Floor> floors) throws OfflineException {
        JSONArray geojsons = new JSONArray();
        for (Floor floor : floors) {
            geojsons.put(downloadFloorGeojson(venue, universe, floor));
        }
        return geojsons;
    }

    private JSONObject downloadFloorGeojson(Venue venue, Universe universe, Floor floor) throws OfflineException {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host).port(port)
                .addPathSegments(pathPrefix + "sdk/venues/" + venue.getId() + "/content")
                .addQueryParameter("api_key", configuration.getApiKey())
                .addQueryParameter("floor", floor.getNumber().toString())
                .addQueryParameter("universeId", universe.getId());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("Cache-Control", "max-age=" + 0)
                .build();
        Response response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));

            if (response.isSuccessful()) {
                return Parser.parseJSONObject(response.body().string());
            } else {
                response.close();
                throw new OfflineException("Failed to download venue geojson", new Throwable(response.message()));
            }
        } catch (IOException | JSONException e) {
            throw new OfflineException("Failed to download venue geojson", e);
        }
    }


    /**
     * Downloads the zips of every layer in turn and returns all saved file paths in layer order,
     * then zoom order; layers must not be empty, since progress is divided by its size.
     */
    List<String> downloadLayerZips(Context context, List<Layer> layers, int minZoom, int maxZoom, DownloadZipListener listener) throws OfflineException {
        List<String> zipAbsoluteFilePaths = new LinkedList<>();
        Map<Layer,Integer> layerProgress = new HashMap<>();

        for (Layer layer : layers) {
            zipAbsoluteFilePaths.addAll(
                    downloadLayerZipFiles(context, layer, minZoom, maxZoom, (progress -> {
                        layerProgress.put(layer, progress);
                        int totalProgress = computeProgress(layerProgress, layers.size());
                        listener.onProgress(totalProgress);
                    }))
            );
        }
        return zipAbsoluteFilePaths;
    }

    /**
     * Sums the stored percentages and divides by the expected count with integer division, for
     * example (100 + 50) / 4 = 37.
     */
    private int computeProgress(Map<?, Integer> progressMap, int layerNb) {
        int progress = 0;
        for (Integer p : progressMap.values()){
            progress += p;
        }
        return progress / layerNb;
    }

    /**
     * Downloads one zip per zoom level of the layer that lies in the requested range and reports
     * the average percentage across those levels.
     */
    private List<String> downloadLayerZipFiles(Context context, Layer layer, int minZoom, int maxZoom, DownloadZipListener listener) throws OfflineException {
        List<String> zipAbsoluteFilePaths = new LinkedList<>();
        List<Integer> zoomLevels = getZoomLevelsInRange(layer, minZoom, maxZoom);
        Map<Integer, Integer> zoomProgress = new HashMap<>();

        for (Integer zoomLevel : zoomLevels) {
            // A level with no URL is skipped but still counts in zoomLevels.size(), so it adds 0
            // to the average.
            String tilesZipUrl = layer.getStylesByIndex().get(zoomLevel);
            if (tilesZipUrl == null) continue;
            Response response = downloadLayerZip(tilesZipUrl);

            // Example path: with files dir /data/app/files, layer "abc" and zoom 12 this gives
            // /data/app/files/layers_zip/abc-12.zip; an existing file of that name is overwritten.
            String zipPath = buildLayerZipPath(context, layer, zoomLevel);
            saveResponseToFile(zipPath, response, (progress) -> {
                zoomProgress.put(zoomLevel, progress);
                int totalProgress = computeProgress(zoomProgress, zoomLevels.size());
                listener.onProgress(totalProgress);
            });
            zipAbsoluteFilePaths.add(zipPath);
        }
        return zipAbsoluteFilePaths;
    }

    private String buildLayerZipPath(Context context, Layer layer, Integer zoomLevel) {
        // The layers_zip directory has to exist already; FileOutputStream does not create it, and
        // the resulting IOException becomes an OfflineException.
        return context.getFilesDir() + "/layers_zip/" + layer.getId() + "-" + zoomLevel + ".zip";
    }

    /**
     * Streams the body to the file in 8 KB chunks; try-with-resources closes both streams even
     * when a read or write fails.
     */
    private void saveResponseToFile(String absolutePath, Response response, DownloadZipListener listener) throws OfflineException {
        // OkHttp reports -1 when the server sends no length, and then no progress is reported at
        // all.
        final long fileSize = response.body().contentLength();
        try {
            try (InputStream input = response.body().byteStream();
                 FileOutputStream output = new FileOutputStream(absolutePath)) {
                byte[] buffer = new byte[8192];
                long totalRead = 0;
                int read = 0;
                while (-1 != (read = input.read(buffer))) {
                    totalRead += read;
                    if (fileSize > 0) {
                        // Percentage of bytes read so far, computed in long before the cast: 4096
                        // of 16384 bytes gives 25.
                        listener.onProgress((int) ((100 * totalRead / fileSize)));
                    }
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
        } catch (IOException e) {
            throw new OfflineException("Failed to save layer zip file", e);
        }
    }

    /**
     * Both layer bounds are exclusive: with layer tiles from 10 to 14 and a request for 8 to 20
     * this returns 11, 12 and 13.
     */
    private List<Integer> getZoomLevelsInRange(Layer layer, int minZoom, int maxZoom) {
        List<Integer> zoomLevels = new LinkedList<>();
        for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
            if (zoom < layer.getTilesMaxZoom() && zoom > layer.getTilesMinZoom()) {
                zoomLevels.add(zoom);
            }
        }
        return zoomLevels;
    }

    /**
     * On success the response is returned still open, so the caller must read and close its body;
     * saveResponseToFile does that by closing the body stream.
     */
    Response downloadLayerZip(String downloadUrl) throws OfflineException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();
        Response response = null;
        try {
            response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));

            if (response.isSuccessful()) {
                return response;
            } else {
                response.close();
                throw new OfflineException("Failed to download layer zip file", new Throwable(response.message()));
            }
        } catch (IOException e) {
            throw new OfflineException("Failed to download layer zip file", e);
        }
    }

    /**
     * Asks the server whether the venue's content for the universe changed after the given value
     * of since, which is sent as its decimal string; Parser.parseHasChangedResponse turns the body
     * into the result.
     */
    public boolean hasVenueChanged(Venue venue, Universe universe, long since) throws OfflineException {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(scheme)
                .host(host).port(port)
                .addPathSegments(pathPrefix + "venues/" + venue.getId() + "/hasChanged")
                .addQueryParameter("api_key", configuration.getApiKey())
                .addQueryParameter("universeId", universe.getId())
                .addQueryParameter("since", since + "");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .addHeader("Cache-Control", "max-age=" + 0)
                .build();
        Response response;
        try {
            response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));

            if (response.isSuccessful()) {
                return Parser.parseHasChangedResponse(response.body().string());
            } else {
                response.close();
                throw new OfflineException("Failed to check venue has changed", new Throwable(response.message()));
            }
        } catch (IOException | JSONException e) {
            throw new OfflineException("Failed to check venue has changed", e);
        }
    }

    /**
     * Receives progress as an integer percentage; the same interface is used per file, per layer
     * and for the overall total.
     */
    public interface DownloadZipListener {
        void onProgress(int progress);
    }
}
