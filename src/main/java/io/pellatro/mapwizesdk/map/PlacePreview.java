/*
 * Holds a lightweight summary of a place: id, external ids, texts, icon URL and a default camera
 * position. The summary comes either from JSON through Parser or from a full Place in a chosen
 * language. It keeps the PellatroApi it was given so it can later fetch the full Place by id, and
 * both results of that fetch are delivered on the Android main thread. As a DirectionPoint it
 * stands for its place by id and serializes through Serializer.
 */
package io.pellatro.mapwizesdk.map;

import android.os.Handler;
import android.os.Looper;

import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.DirectionPoint;
import io.pellatro.mapwizesdk.api.DirectionPointWrapper;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Serializer;

import java.util.List;

import org.json.JSONException;

public class PlacePreview implements DirectionPoint {

    private String id;
    private List<String> externalIds;
    private String title;
    private String subtitle;
    private String iconUrl;
    private LatLngFloor defaultCenter;
    private Double defaultZoom;
    /**
     * Used only by getFullObjectAsync to fetch the full Place.
     */
    private PellatroApi api;

    PlacePreview(String id, String title, String subtitle, String iconUrl, LatLngFloor defaultCenter,
                 Double defaultZoom, PellatroApi api, List<String> externalsIds) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.iconUrl = iconUrl;
        this.defaultCenter = defaultCenter;
        this.defaultZoom = defaultZoom;
        this.api = api;
        this.externalIds = externalsIds;
    }

    public LatLngFloor getDefaultCenter() {
        return defaultCenter;
    }

    public Double getDefaultZoom() {
        return defaultZoom;
    }

    public List<String> getExternalIds() {
        return externalIds;
    }

    /**
     * Both outcomes are posted to the main looper, so the callback runs on the UI thread whichever
     * thread the api calls back on. The callback runs exactly once per api response, either error
     * or getObjectAsync.
     */
    public void getFullObjectAsync(PreviewCallback<Place> callback) {
        api.getPlace(id, new ApiCallback<Place>() {
            @Override
            public void onFailure(Throwable t) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> callback.error(t));
            }

            @Override
            public void onSuccess(Place place) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> callback.getObjectAsync(place));
            }
        });
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public DirectionPointWrapper toDirectionWrapper()  {
        // Only the place id is carried into the direction point, so the other preview fields play
        // no part in routing.
        return new DirectionPointWrapper.Builder().placeId(this.id).build();
    }

    @Override
    public String toJSONString() {
        // Returns null instead of throwing when serialization fails, so callers of toJSONString
        // must handle null.
        try {
            return Serializer.serializePlacePreview(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Title and subtitle come from the Place's translation for the given language. The default
     * center takes the marker coordinate together with the place's floor, and the default zoom
     * takes the place's minimum zoom.
     */
    PlacePreview(Place place, String language, PellatroApi api) {
        this.id = place.getId();
        title = place.getTranslation(language).getTitle();
        subtitle = place.getTranslation(language).getSubtitle();
        iconUrl = place.getIconUrl();
        defaultCenter = new LatLngFloor(place.getMarkerCoordinate().getLatitude(), place.getMarkerCoordinate().getLongitude(), place.getFloor());
        defaultZoom = place.getMinZoom();
        this.api = api;
        this.externalIds = place.getExternalIds();
    }
}
