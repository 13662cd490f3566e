/*
 * Holds a lightweight summary of a venue: id, title, icon URL and a default camera position given
 * as center, zoom, bearing, floor and pitch. It keeps the PellatroApi it was given, and
 * getFullObjectAsync uses it to fetch the full Venue by id. Both success and failure are posted to
 * the Android main thread before the callback runs.
 */
package io.pellatro.mapwizesdk.map;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.Venue;

public class VenuePreview {

    private String id;
    private String title;
    private String iconUrl;
    /**
     * A plain LatLng without a floor, because the floor is held separately in defaultFloor.
     */
    private LatLng defaultCenter;
    private Double defaultZoom;
    private Double defaultBearing;
    private Double defaultFloor;
    private Double defaultPitch;
    /**
     * Kept only so that getFullObjectAsync can request the full Venue.
     */
    private PellatroApi api;

    public VenuePreview(String id, String title, String iconUrl, LatLng defaultCenter, Double defaultZoom, Double defaultBearing, Double defaultFloor, Double defaultPitch, PellatroApi api) {
        this.id = id;
        this.title = title;
        this.iconUrl = iconUrl;
        this.defaultCenter = defaultCenter;
        this.defaultZoom = defaultZoom;
        this.defaultBearing = defaultBearing;
        this.defaultFloor = defaultFloor;
        this.defaultPitch = defaultPitch;
        this.api = api;
    }
    public Double getDefaultBearing() {
        return defaultBearing;
    }
    public LatLng getDefaultCenter() {
        return defaultCenter;
    }
    public Double getDefaultFloor() {
        return defaultFloor;
    }

    public Double getDefaultPitch() {
        return defaultPitch;
    }
    public Double getDefaultZoom() {
        return defaultZoom;
    }
    /**
     * Posting both branches to the main looper lets the callback touch UI state directly. Each api
     * response produces exactly one call, either error or getObjectAsync.
     */
    public void getFullObjectAsync(PreviewCallback<Venue> callback) {
        api.getVenue(id, new ApiCallback<Venue>() {
            @Override
            public void onFailure(Throwable t) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> callback.error(t));
            }

            @Override
            public void onSuccess(Venue venue) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> callback.getObjectAsync(venue));
            }
        });
    }
    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }
}
