/*
 * Wraps a Mapbox MapView in a FrameLayout and connects it to a PellatroMapImpl controller, which
 * sends data to the map and receives click and camera events back. Construction creates the map
 * view and the controller. When the controller reports its configuration, loadStyle runs on the
 * main thread: it moves the camera, loads the style, adds the default icons, builds the layer and
 * direction managers, registers the listeners and then calls controller.onMapStarted. After that
 * the controller calls the package-private methods here to set features, icons, routes, camera
 * moves and location display; most of them first return early through MapReadiness.isNotReady. A
 * LocationEngine implemented inline passes the controller's indoor locations to the Mapbox
 * location component through a stored callback and looper.
 */
package io.pellatro.mapwizesdk.map;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.utils.BitmapUtils;

import io.indoorlocation.core.IndoorLocation;
import io.pellatro.mapwizesdk.R;
import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.PellatroIcon;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.PlaceDetails;
import io.pellatro.mapwizesdk.api.Route;
import io.pellatro.mapwizesdk.api.SDKConfig;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.VenueDetails;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;
import io.pellatro.mapwizesdk.utils.CameraUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A FrameLayout that hosts a Mapbox MapView and forwards map events to PellatroMapImpl. The host
 * must forward its lifecycle calls, starting with onCreate, to the map view through the methods
 * below. Map operations return early until the map is ready.
 */
public class PellatroView extends FrameLayout {

    /**
     * Receives a failure message from dispatchFailure; checkWhiteLabel sends "Invalid api key"
     * when the SDK configuration request fails.
     */
    public interface OnPellatroLoadingFailedCallback {
        void onPellatroLoadingFailed(String message);
    }

    /**
     * Passed by getMapAsync to controller.whenReady, which decides when it is called.
     */
    public interface OnPellatroReadyCallback {
        void onPellatroReady(PellatroMap pellatroMap);
    }

    /**
     * Null until the getMapAsync callback in loadStyle assigns it. Package-private, so other
     * classes in this package can read it directly.
     */
    MapboxMap mapboxMap;
    /**
     * Created in initView and sized to fill this view; the host's lifecycle calls are forwarded to
     * it.
     */
    MapView mapView;
    private OnPellatroLoadingFailedCallback loadingFailedCallback;
    /**
     * Both managers are created in initManagers once the style has loaded, and they stay null
     * before that.
     */
    private MapStyleController layerManager;
    private DirectionLayers directionManager;
    private PellatroMapImpl controller;
    /**
     * Assigned in onConfigReady before loadStyle is posted. Its mainColor tints the default pin
     * and the location puck when it is set.
     */
    private MapConfigLoader initialData;

    /**
     * Stays null until activateLocationComponent runs; the methods that use it check for null, so
     * they do nothing before activation.
     */
    private LocationComponent locationComponent;
    /**
     * Both option sets are kept so applyDefaultLocationStyle and applyAlternateLocationStyle can
     * switch the puck between the main color and gray.
     */
    private LocationComponentOptions defaultLocationOptions;
    private LocationComponentOptions alternateLocationOptions;
    /**
     * Callback and looper are set by requestLocationUpdates and cleared by removeLocationUpdates.
     * pushLocationUpdate delivers only while both are non-null.
     */
    private LocationEngineCallback<LocationEngineResult> locationCallback;
    private Looper locationLooper;

    /**
     * After each camera movement settles, sends the camera target, the zoom and the visible bounds
     * to the controller so it can recompute clusters. Registered in registerMapListeners.
     */
    MapboxMap.OnCameraIdleListener cameraIdleListener = new MapboxMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            LatLngFloor point = new LatLngFloor(mapboxMap.getCameraPosition().target);
            LatLngBounds bounds = mapboxMap.getProjection().getVisibleRegion().latLngBounds;
            controller.updateClusters(point, mapboxMap.getCameraPosition().zoom, bounds);
        }
    };

    /**
     * When the camera is zoomed out below 18, it jumps to zoom 18 without animation before
     * tracking starts. For example, zoom 15 becomes 18 and zoom 19 stays as it is.
     * TRACKING_COMPASS makes the camera follow both the position and the heading. Nothing happens
     * before the location component is activated.
     */
    void enableCompassTracking() {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (locationComponent != null) {
            if (mapboxMap.getCameraPosition().zoom < 18) {
                CameraPosition position = new CameraPosition.Builder()
                        .zoom(18)
                        .build();
                mapboxMap.setCameraPosition(position);
            }
            locationComponent.setCameraMode(CameraMode.TRACKING_COMPASS);
        }
    }

    /**
     * Same as enableCompassTracking, including the jump to zoom 18, except that
     * CameraMode.TRACKING follows the position without turning the camera to the heading.
     */
    void enableGpsTracking() {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (locationComponent != null) {
            if (mapboxMap.getCameraPosition().zoom < 18) {
                CameraPosition position = new CameraPosition.Builder()
                        .zoom(18)
                        .build();
                mapboxMap.setCameraPosition(position);
            }
            locationComponent.setCameraMode(CameraMode.TRACKING);
        }
    }

    /**
     * A null list becomes an empty collection, so the current marker lines are cleared instead of
     * being left on the map.
     */
    void setDisplayedFeatures(List<Feature> features) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (features == null) {
            layerManager.setMarkerLineFeatures(FeatureCollection.fromFeatures(new ArrayList<Feature>()));
        } else {
            layerManager.setMarkerLineFeatures(FeatureCollection.fromFeatures(features));
        }
    }

    /**
     * Replaces the venue features held by the layer manager with the given collection.
     */
    void updateFeatureCollection(FeatureCollection collection) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        layerManager.setVenueFeatures(collection);
    }

    /**
     * Switches the puck to the gray options built in setLocationStyle; both option sets are stored
     * at the same time as locationComponent.
     */
    void applyAlternateLocationStyle() {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (locationComponent != null) {
            locationComponent.applyStyle(alternateLocationOptions);
        }
    }

    // Feeds the indoor locations of the controller into the Mapbox location component.
    private LocationEngine locationEngine = new LocationEngine() {
        // Asks the controller for its latest indoor location. The result is delivered through
        // pushLocationUpdate, which uses the callback stored by requestLocationUpdates. If nothing
        // is stored yet, nothing is delivered.
        @Override
        public void getLastLocation(@NonNull LocationEngineCallback<LocationEngineResult> callback) throws SecurityException {
            IndoorLocation location = controller.refreshLastLocation();
            if (location != null) {
                pushLocationUpdate(location);
            }
        }

        @Override
        public void removeLocationUpdates(PendingIntent pendingIntent) {

        }

        // Clearing both fields makes pushLocationUpdate stop posting results.
        @Override
        public void removeLocationUpdates(@NonNull LocationEngineCallback<LocationEngineResult> callback) {
            locationCallback = null;
            locationLooper = null;
        }

        @Override
        public void requestLocationUpdates(@NonNull LocationEngineRequest request, PendingIntent pendingIntent) throws SecurityException {

        }

        // Stores where results go. Locations then arrive whenever the controller calls
        // pushLocationUpdate, not on the intervals in the request.
        @Override
        public void requestLocationUpdates(@NonNull LocationEngineRequest request, @NonNull LocationEngineCallback<LocationEngineResult> callback, Looper looper) throws SecurityException {
            locationCallback = callback;
            locationLooper = looper;
        }
    };

    /**
     * Programmatic constructor that uses the shared configuration and default map options.
     */
    public PellatroView(Context context) {
        super(context);
        initView(context, PellatroConfiguration.getInstance(), new MapOptions.Builder().build());
    }

    /**
     * Used when the view is inflated from XML; the layout attributes become the map options.
     */
    public PellatroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, PellatroConfiguration.getInstance(), parseAttributes(context, attrs));
    }

    public PellatroView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, PellatroConfiguration.getInstance(), parseAttributes(context, attrs));
    }

    /**
     * Uses the shared configuration with map options supplied by the caller.
     */
    public PellatroView(Context context, MapOptions options) {
        super(context);
        initView(context, PellatroConfiguration.getInstance(), options);
    }

    /**
     * Lets the caller supply both the configuration and the options, instead of the
     * PellatroConfiguration singleton.
     */
    public PellatroView(@NonNull Context context, @NonNull PellatroConfiguration configuration, @NonNull MapOptions options) {
        super(context);
        initView(context, configuration, options);
    }

    /**
     * Sets up the map view and the controller. The map itself is built only after the controller
     * reports that its configuration is ready.
     */
    private void initView(Context context, PellatroConfiguration configuration, MapOptions mapOptions) {
        // A Mapbox instance is created only if none exists, so several views share one instance.
        if (!Mapbox.hasInstance()) {
            Mapbox.getInstance(context, "pk.pellatro");
        }
        mapView = new MapView(context);
        mapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(mapView);
        // Passing this view lets the controller call the package-private map methods below.
        controller = new PellatroMapImpl(context, this, configuration, mapOptions, new MapConfigLoader.ConfigCallback() {
            @Override
            public void onConfigReady(final MapConfigLoader data) {
                initialData = data;
                // The configuration callback is not guaranteed to run on the UI thread, so loading
                // is posted to the main looper before the map view is touched.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        loadStyle(data, configuration);
                    }
                });
            }
        });
    }

    /**
     * Runs once the configuration has loaded. The camera is placed before the style loads, and all
     * map setup happens inside the style callback.
     */
    private void loadStyle(final MapConfigLoader data, final PellatroConfiguration configuration) {
        mapView.getMapAsync(map -> {
            mapboxMap = map;
            moveCameraToInitial(map, data);
            String styleUrl = configuration.getStyleUrl();
            // The logo check and the gray attribution tint apply only when the style URL contains
            // this host.
            if (styleUrl.contains("outdoor.pellatro.io")) {
                checkWhiteLabel(data.logoClickable);
                map.getUiSettings().setAttributionTintColor(Color.GRAY);
            }

            // The order matters: icons and managers must exist before the listeners can query
            // layers, and onMapStarted is called last, so by then the default icons, both managers
            // and the listeners exist.
            mapboxMap.setStyle(styleUrl, style -> {
                addDefaultMarkerIcons();
                initManagers(mapView, mapboxMap, style, data.mainColor);
                registerMapListeners(mapboxMap);
                controller.onMapStarted();
            });
        });
    }

    /**
     * The pin drawable must be a LayerDrawable whose pinColoredPart layer is a VectorDrawable, or
     * the casts fail. Only that layer is tinted with the configured main color. The three bitmaps
     * are stored under fixed keys, and addIconImage keeps any image already stored under a key.
     */
    private void addDefaultMarkerIcons() {
        Drawable markerDrawable = getResources().getDrawable(R.drawable.pellatro_default_pin);
        VectorDrawable pinColoredPart = (VectorDrawable)((LayerDrawable) markerDrawable).findDrawableByLayerId(R.id.pinColoredPart);
        if (initialData != null) {
            // Color.parseColor throws IllegalArgumentException if mainColor is not a color string
            // it understands.
            pinColoredPart.setTint(Color.parseColor(initialData.mainColor));
        }
        addIconImage("pellatro_default_marker_icon", BitmapUtils.getBitmapFromDrawable(markerDrawable));
        addIconImage("pellatro_default_direction_start_marker_icon", BitmapUtils.getBitmapFromDrawable(getContext().getDrawable(R.drawable.pellatro_direction_start_white)));
        addIconImage("pellatro_default_direction_end_marker_icon", BitmapUtils.getBitmapFromDrawable(getContext().getDrawable(R.drawable.pellatro_direction_end_white)));
    }

    /**
     * Fetches the SDK configuration. The logo is added only for accounts that are not
     * white-labelled, and a failed request is reported as an invalid api key.
     */
    private void checkWhiteLabel(final boolean addLogo) {
        controller.getPellatroApi().getSDKConfig(new ApiCallback<SDKConfig>() {
            @Override
            public void onSuccess(SDKConfig sdkConfig) {
                if (!sdkConfig.isWhiteLabel()) {
                    // The API callback may run off the UI thread, and adding views needs the main
                    // thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> addLogoAttribution(addLogo));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                dispatchFailure("Invalid api key");
            }
        });
    }

    /**
     * Builds map options from XML attributes. Each option is set only when its attribute is
     * present and, for strings, not null, so the builder defaults apply to everything else.
     */
    private MapOptions parseAttributes(Context context, AttributeSet attr) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attr, R.styleable.PellatroView, 0, 0);
        MapOptions.Builder builder = new MapOptions.Builder();
        try {
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_floor)) {
                builder.floor((double) typedArray.getFloat(R.styleable.PellatroView_pellatro_floor, Float.MIN_VALUE));
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_language)) {
                String language = typedArray.getString(R.styleable.PellatroView_pellatro_language);
                if (language != null) {
                    builder.language(language);
                }
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_universeId)) {
                String universeId = typedArray.getString(R.styleable.PellatroView_pellatro_universeId);
                if (universeId != null) {
                    builder.universe(universeId);
                }
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_centerOnVenueId)) {
                String venueId = typedArray.getString(R.styleable.PellatroView_pellatro_centerOnVenueId);
                if (venueId != null) {
                    builder.centerOnVenue(venueId);
                }
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_centerOnPlaceId)) {
                String placeId = typedArray.getString(R.styleable.PellatroView_pellatro_centerOnPlaceId);
                if (placeId != null) {
                    builder.centerOnPlace(placeId);
                }
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_restrictContentToVenueId)) {
                String venueId = typedArray.getString(R.styleable.PellatroView_pellatro_restrictContentToVenueId);
                if (venueId != null) {
                    builder.restrictContentToVenueId(venueId);
                }
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_restrictContentToVenueIds)) {
                String venueIds = typedArray.getString(R.styleable.PellatroView_pellatro_restrictContentToVenueIds);
                if (venueIds != null) {
                    // Splits on commas without trimming, so "a,b" gives ["a","b"] and "a, b" gives
                    // ["a"," b"].
                    builder.restrictContentToVenueIds(Arrays.asList(venueIds.split(",")));
                }
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_restrictContentToOrganizationId)) {
                String organizationId = typedArray.getString(R.styleable.PellatroView_pellatro_restrictContentToOrganizationId);
                if (organizationId != null) {
                    builder.restrictContentToOrganization(organizationId);
                }
            }
            if (typedArray.hasValue(R.styleable.PellatroView_pellatro_logoClickable)) {
                builder.logoClickable(typedArray.getBoolean(R.styleable.PellatroView_pellatro_logoClickable, true));
            }
        } finally {
            // The recycle call is in finally, so the TypedArray is returned even if reading an
            // attribute throws.
            typedArray.recycle();
        }
        return builder.build();
    }

    /**
     * The lifecycle methods forward to the MapView, which needs onCreate before the other calls.
     */
    public void onStart() {
        mapView.onStart();
    }

    public void onCreate(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
    }

    /**
     * The controller is told that the venue view started after the map resumes, and in onPause
     * that it ended after the map pauses.
     */
    public void onResume() {
        mapView.onResume();
        controller.notifyVenueViewStart();
    }

    public void onPause() {
        mapView.onPause();
        controller.notifyVenueViewEnd();
    }

    /**
     * Telemetry is pushed before the map view stops.
     */
    public void onStop() {
        controller.pushTelemetry();
        mapView.onStop();
    }

    public void onLowMemory() {
        mapView.onLowMemory();
    }

    public void onDestroy() {
        mapView.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    /**
     * The name matches MapView, but readiness is decided by the controller, not by Mapbox.
     */
    public void getMapAsync(OnPellatroReadyCallback callback) {
        controller.whenReady(callback);
    }

    public void setLoadingFailedCallback(OnPellatroLoadingFailedCallback callback) {
        this.loadingFailedCallback = callback;
    }

    /**
     * Nothing happens when no callback is set, so failures before setLoadingFailedCallback are not
     * reported.
     */
    protected void dispatchFailure(String message) {
        if (loadingFailedCallback != null) {
            loadingFailedCallback.onPellatroLoadingFailed(message);
        }
    }

    /**
     * Adds the logo layout at the bottom-start corner over the map, then moves the Mapbox logo and
     * attribution to the right of it. The nested posts wait for a layout pass so the measured
     * width is no longer zero. For example, a width of 200 sets the logo's left margin to 180, and
     * an attribution left margin of 92 becomes 272. The bottom margins are taken from the logo's
     * own layout params.
     */
    private void addLogoAttribution(boolean clickable) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.logo_attribution_layout, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
        addView(linearLayout, layoutParams);
        // Searches the whole tree of this view, which now includes the layout added just above.
        ImageView logo = findViewById(R.id.pellatro_logo);
        linearLayout.post(() -> logo.post(() -> {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) logo.getLayoutParams();
            mapboxMap.getUiSettings().setLogoMargins(
                    linearLayout.getMeasuredWidth() - 20,
                    mapboxMap.getUiSettings().getLogoMarginTop(),
                    mapboxMap.getUiSettings().getLogoMarginRight(),
                    lp.bottomMargin);
            mapboxMap.getUiSettings().setAttributionMargins(
                    linearLayout.getMeasuredWidth() - 20 + mapboxMap.getUiSettings().getAttributionMarginLeft(),
                    mapboxMap.getUiSettings().getAttributionMarginTop(),
                    mapboxMap.getUiSettings().getAttributionMarginRight(),
                    lp.bottomMargin);
        }));

        // Only a clickable logo opens the site.
        if (clickable) {
            logo.setOnClickListener(v -> LogoLinkOpener.openSite(mapView.getContext()));
        }
    }

    /**
     * The venue is checked after the place, so a venue camera overrides a place camera. With
     * neither, the camera is left where it is.
     */
    private void moveCameraToInitial(MapboxMap map, MapConfigLoader data) {
        CameraPosition initialCamera = null;
        if (data.place != null) {
            initialCamera = CameraUtils.getCamera(data.place);
        }
        if (data.venue != null) {
            initialCamera = CameraUtils.getCamera(data.venue);
        }
        if (initialCamera == null) {
            return;
        }
        map.moveCamera(CameraUpdateFactory.newCameraPosition(initialCamera));
    }

    /**
     * A tap is resolved in priority order: direction markers, then the single-marker layer, then
     * regular markers, then the venue layer, then clickable places, and finally a plain map click.
     * Long presses skip the marker checks and pass true as the long-press flag. The floor is taken
     * from the controller and is null when no floor is set. Both listeners return false, so Mapbox
     * does not treat the event as consumed.
     */
    private void registerMapListeners(MapboxMap map) {
        map.addOnCameraIdleListener(cameraIdleListener);
        map.addOnMapClickListener(point -> {
            LatLngFloor latLng = new LatLngFloor(point.getLatitude(), point.getLongitude(),
                controller.getFloor() != null ? controller.getFloor().getNumber() : null);

            String directionMarkerId = queryFirstFeatureId(point, "direction-marker-layer");
            if (directionMarkerId == null) {
                directionMarkerId = queryFirstFeatureId(point, "one-marker-symbol-layer");
            }
            if (directionMarkerId != null) {
                controller.onMarkerClicked(directionMarkerId);
            } else {
                String markerId = queryFirstFeatureId(point, "marker-symbol-layer");
                if (markerId != null) {
                    controller.onMarkerClicked(markerId);
                } else {
                    Feature feature = queryVenueFeature(point);
                    // The clickable-place query runs even when a venue feature was found, but the
                    // venue takes priority.
                    List<Feature> featureList = queryClickableFeatures(point);
                    if (feature != null) {
                        controller.notifyFeatureClick(latLng, feature, false);
                    } else if (featureList.size() > 0) {
                        controller.notifyFeatureListClick(latLng, featureList, false);
                    } else {
                        controller.notifyClick(latLng, false);
                    }
                }
            }

            return false;
        });
        map.addOnMapLongClickListener(point -> {
            LatLngFloor latLng = new LatLngFloor(point.getLatitude(), point.getLongitude(),
                controller.getFloor() != null ? controller.getFloor().getNumber() : null);
            Feature feature = queryVenueFeature(point);
            List<Feature> featureList = queryClickableFeatures(point);
            if (feature != null) {
                controller.notifyFeatureClick(latLng, feature, true);
            } else if (featureList.size() > 0) {
                controller.notifyFeatureListClick(latLng, featureList, true);
            } else {
                controller.notifyClick(latLng, true);
            }
            return false;
        });
    }

    /**
     * Converts the point to screen coordinates and returns the "_id" property of the first
     * rendered feature in the layer, or null when nothing is rendered there.
     */
    private String queryFirstFeatureId(LatLng point, String layerId) {
        List<Feature> featureList = mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(point), layerId);
        if (featureList.size() > 0) {
            return featureList.get(0).getStringProperty("_id");
        }
        return null;
    }

    /**
     * Returns the first rendered venue feature under the point, or null.
     */
    private Feature queryVenueFeature(LatLng point) {
        List<Feature> venueLayers = mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(point), "venue-layer");
        if (venueLayers.size() > 0) {
            return venueLayers.get(0);
        }
        return null;
    }

    /**
     * Keeps only features whose "is-clickable" property is true. Symbols are preferred over fills,
     * so a symbol hit hides any fills beneath it. Returns an empty list rather than null, which
     * the size checks in the click listeners rely on.
     */
    private List<Feature> queryClickableFeatures(LatLng point) {
        List<Feature> placeSymbols = mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(point),
                    Expression.eq(Expression.toBool(Expression.get("is-clickable")), true),
                    "place-symbol-layer");

        if (placeSymbols.size() > 0) {
            return placeSymbols;
        } else {
            List<Feature> placeFill = mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(point),
                    Expression.eq(Expression.toBool(Expression.get("is-clickable")), true),
                    "place-fill-layer");
            if (placeFill.size() > 0) {
                return placeFill;
            }
        }

        return new ArrayList<>();
    }

    /**
     * Called from the style callback with the configured main color. Until it runs, layerManager
     * and directionManager are null.
     */
    private void initManagers(MapView mapView, MapboxMap mapboxMap, Style style, String mainColor) {
        List<String> before = new ArrayList<>();
        List<String> after = new ArrayList<>();
        for (Layer layer : mapboxMap.getStyle().getLayers()) {
            if (layer.getId().contains("mapbox-android-symbol-layer-")) {
                before.add(layer.getId());
            }
        }
        this.layerManager = new MapStyleController(mapView, mapboxMap, mainColor);
        this.directionManager = new DirectionLayers(mapView, mapboxMap, mainColor);
        for (Layer layer : mapboxMap.getStyle().getLayers()) {
            if (layer.getId().contains("mapbox-android-symbol-layer-")) {
                after.add(layer.getId());
            }
        }
        after.removeAll(before);
    }

    /**
     * A key is added once; later calls with the same key keep the first bitmap.
     */
    void addIconImage(String iconKey, Bitmap image) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (mapboxMap.getStyle().getImage(iconKey) == null) {
            mapboxMap.getStyle().addImage(iconKey, image);
        }
    }

    /**
     * Icons are skipped when their key is null, the key already has an image, or the bitmap is
     * null, so existing images are never replaced.
     */
    void addIcons(List<PellatroIcon> icons) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        for (PellatroIcon icon : icons) {
            String iconKey = icon.getIconKey();
            if (iconKey != null) {
                if (mapboxMap.getStyle().getImage(iconKey) == null) {
                    Bitmap bitmap = icon.getBitmap();
                    if (bitmap != null) {
                        mapboxMap.getStyle().addImage(icon.getIconKey(), bitmap);
                    }
                }
            }
        }
    }

    /**
     * Layers are loaded before the features that fill them.
     */
    void setLayersAndFeatures(List<io.pellatro.mapwizesdk.api.Layer> layers, FeatureCollection features) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        this.layerManager.loadLayers(layers);
        this.layerManager.setPlaceFeatures(features);
    }

    /**
     * Replaces the place features without reloading the layer definitions.
     */
    void setSearchFeatures(FeatureCollection features) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        this.layerManager.setPlaceFeatures(features);
    }

    /**
     * Hands the coordinate lists to the direction manager as navigation routes.
     */
    void drawPolygons(List<List<LatLng>> polygon) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        directionManager.showNavigationRoutes(polygon);
    }

    /**
     * The options are set before the routes so the routes are drawn with them.
     */
    void showRoutes(List<Route> routes, DirectionOptions options) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        directionManager.setDirectionOptions(options);
        directionManager.showDirectionRoutes(routes);
    }

    /**
     * Replaces the marker features with the given list.
     */
    void renderFeatures(List<Feature> features) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        layerManager.setMarkerFeatures(FeatureCollection.fromFeatures(features));
    }

    /**
     * Public, unlike the other feature setters; replaces the direction start and end marker
     * features.
     */
    public void displayDirectionMarkers(List<Feature> features) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        layerManager.setDirectionMarkerFeatures(FeatureCollection.fromFeatures(features));
    }

    /**
     * clearDirections calls clearNavigation, while resetDirections below calls clearDirection;
     * they are separate calls on the direction manager.
     */
    void clearDirections() {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        directionManager.clearNavigation();
    }

    /**
     * clearLayerFeatures calls clearLayers, while resetLayers below clears only the place
     * features.
     */
    void clearLayerFeatures() {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        layerManager.clearLayers();
    }

    void resetLayers() {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        layerManager.clearPlaceFeatures();
    }

    void resetDirections() {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        directionManager.clearDirection();
    }

    /**
     * A duration below 1 jumps without animation and sets only the target. Otherwise the camera
     * animates to the target and zoom over the duration in milliseconds.
     */
    void moveCamera(LatLngFloor latLng, double zoom, int duration) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (duration < 1) {
            CameraPosition position = new CameraPosition.Builder().target(latLng).build();
            mapboxMap.setCameraPosition(position);
        } else {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
            mapboxMap.animateCamera(update, duration);
        }
    }

    /**
     * Uses the venue's default zoom, or 16 when it has none.
     */
    void moveCameraToVenue(Venue venue, int duration) {
        moveCameraToVenueZoom(venue, venue.getDefaultZoom() != null ? venue.getDefaultZoom().doubleValue() : 16.0, duration);
    }

    void moveCameraToVenueDetails(VenueDetails venue, int duration) {
        moveCameraToVenueDetailsZoom(venue, venue.getDefaultZoom() != null ? venue.getDefaultZoom().doubleValue() : 16.0, duration);
    }

    /**
     * Both branches build the same position from the venue's center, bearing and pitch; only the
     * transition differs.
     */
    void moveCameraToVenueZoom(Venue venue, double zoom, int duration) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (duration < 1) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(venue.getDefaultCenter())
                    .bearing(venue.getDefaultBearing())
                    .tilt(venue.getDefaultPitch())
                    .zoom(zoom)
                    .build();
            mapboxMap.setCameraPosition(position);
        } else {
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(venue.getDefaultCenter())
                    .bearing(venue.getDefaultBearing())
                    .tilt(venue.getDefaultPitch())
                    .zoom(zoom)
                    .build());
            mapboxMap.animateCamera(update, duration);
        }
    }

    /**
     * Same as moveCameraToVenueZoom, for VenueDetails.
     */
    void moveCameraToVenueDetailsZoom(VenueDetails venue, double zoom, int duration) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (duration < 1) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(venue.getDefaultCenter())
                    .bearing(venue.getDefaultBearing())
                    .tilt(venue.getDefaultPitch())
                    .zoom(zoom)
                    .build();
            mapboxMap.setCameraPosition(position);
        } else {
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(venue.getDefaultCenter())
                    .bearing(venue.getDefaultBearing())
                    .tilt(venue.getDefaultPitch())
                    .zoom(zoom)
                    .build());
            mapboxMap.animateCamera(update, duration);
        }
    }

    /**
     * Uses the preview's default zoom, or 16 when it has none.
     */
    void moveCameraToVenuePreview(VenuePreview venue, int duration) {
        moveCameraToVenuePreviewZoom(venue, venue.getDefaultZoom() != null ? venue.getDefaultZoom().doubleValue() : 16.0, duration);
    }

    /**
     * Same position and transition rules as moveCameraToVenueZoom, for VenuePreview.
     */
    void moveCameraToVenuePreviewZoom(VenuePreview venue, double zoom, int duration) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (duration < 1) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(venue.getDefaultCenter())
                    .bearing(venue.getDefaultBearing())
                    .tilt(venue.getDefaultPitch())
                    .zoom(zoom)
                    .build();
            mapboxMap.setCameraPosition(position);
        } else {
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(venue.getDefaultCenter())
                    .bearing(venue.getDefaultBearing())
                    .tilt(venue.getDefaultPitch())
                    .zoom(zoom)
                    .build());
            mapboxMap.animateCamera(update, duration);
        }
    }

    /**
     * Never zooms out past 18: a minimum zoom of 19 gives 19, and 15 gives 18.
     */
    void moveCameraToPlace(Place place, int duration) {
        moveCameraToPlaceZoom(place, Math.max(place.getMinZoom().doubleValue(), 18.0), duration);
    }

    /**
     * Uses the style's minimum zoom with the same floor of 18, or 18 when there is no style or no
     * minimum zoom.
     */
    void moveCameraToPlaceDetails(PlaceDetails place, int duration) {
        double zoom;
        if (place.getStyle() != null && place.getStyle().getMinZoom() != null) {
            zoom = Math.max(place.getStyle().getMinZoom().doubleValue(), 18.0);
            moveCameraToPlaceDetailsZoom(place, zoom, duration);
        } else {
            moveCameraToPlaceDetailsZoom(place, 18, duration);
        }
    }

    /**
     * The camera is centered on the place's marker coordinate, with no bearing or tilt set.
     */
    void moveCameraToPlaceZoom(Place place, double zoom, int duration) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (duration < 1) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(place.getMarkerCoordinate())
                    .zoom(zoom)
                    .build();
            mapboxMap.setCameraPosition(position);
        } else {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(place.getMarkerCoordinate(), zoom);
            mapboxMap.animateCamera(update, duration);
        }
    }

    /**
     * Same as moveCameraToPlaceZoom, targeting the PlaceDetails marker.
     */
    void moveCameraToPlaceDetailsZoom(PlaceDetails place, double zoom, int duration) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (duration < 1) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(place.getMarker())
                    .zoom(zoom)
                    .build();
            mapboxMap.setCameraPosition(position);
        } else {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(place.getMarker(), zoom);
            mapboxMap.animateCamera(update, duration);
        }
    }

    /**
     * A missing default zoom counts as 18, and the result is never below 18.
     */
    void moveCameraToPlacePreview(PlacePreview place, int duration) {
        moveCameraToPlacePreviewZoom(place, Math.max(place.getDefaultZoom() != null ? place.getDefaultZoom().doubleValue() : 18.0, 18.0), duration);
    }

    /**
     * Same as moveCameraToPlaceZoom, targeting the preview's default center.
     */
    void moveCameraToPlacePreviewZoom(PlacePreview place, double zoom, int duration) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (duration < 1) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(place.getDefaultCenter())
                    .zoom(zoom)
                    .build();
            mapboxMap.setCameraPosition(position);
        } else {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(place.getDefaultCenter(), zoom);
            mapboxMap.animateCamera(update, duration);
        }
    }

    /**
     * Needs a loaded style and throws IllegalStateException otherwise. It stores both option sets,
     * listens for tracking being dismissed so the controller resets its follow mode, and activates
     * the component with the inline indoor engine. The request asks for 100 ms intervals and a
     * fastest interval of 10 ms. The render mode is COMPASS or NORMAL depending on compassEnabled.
     */
    @SuppressLint("MissingPermission")
    void activateLocationComponent(LocationComponentOptions defaultLocationOptions, LocationComponentOptions alternateLocationOptions, boolean compassEnabled) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (mapboxMap.getStyle() == null) {
            throw new IllegalStateException("setIndoorLocationProvider should not be called before pellatro is fully loaded");
        }
        this.defaultLocationOptions = defaultLocationOptions;
        this.alternateLocationOptions = alternateLocationOptions;
        locationComponent = mapboxMap.getLocationComponent();
        locationComponent.addOnCameraTrackingChangedListener(new OnCameraTrackingChangedListener() {
            @Override
            public void onCameraTrackingDismissed() {
                // Called when a map gesture cancels camera tracking, so the controller's follow
                // mode is set to NONE to match.
                controller.setFollowUserMode(FollowUserMode.NONE);
            }

            @Override
            public void onCameraTrackingChanged(int currentMode) {

            }
        });
        LocationEngineRequest request = new LocationEngineRequest.Builder(100L)
                .setFastestInterval(10L).build();
        LocationComponentActivationOptions activationOptions = LocationComponentActivationOptions.builder(mapView.getContext(), mapboxMap.getStyle())
                .locationComponentOptions(this.defaultLocationOptions)
                .locationEngine(locationEngine)
                .locationEngineRequest(request)
                .build();
        locationComponent.activateLocationComponent(activationOptions);
        locationComponent.setLocationComponentEnabled(true);
        if (compassEnabled) {
            locationComponent.setRenderMode(RenderMode.COMPASS);
        } else {
            locationComponent.setRenderMode(RenderMode.NORMAL);
        }
    }

    /**
     * Not guarded by MapReadiness. It clears the engine's callback and looper first, then hides
     * the puck if a component exists.
     */
    void stopLocationUpdates() {
        locationEngine.removeLocationUpdates(locationCallback);
        if (locationComponent != null) {
            locationComponent.setLocationComponentEnabled(false);
        }
    }

    void applyDefaultLocationStyle() {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (locationComponent != null) {
            locationComponent.applyStyle(this.defaultLocationOptions);
        }
    }

    /**
     * Not guarded by MapReadiness; it does nothing before the component is activated.
     */
    void enableLocationComponent() {
        if (locationComponent != null) {
            locationComponent.setLocationComponentEnabled(true);
        }
    }

    /**
     * The readiness check comes after the null check, so with no component the method returns
     * without checking readiness.
     */
    void disableLocationComponent() {
        if (locationComponent != null) {
            if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
            locationComponent.setLocationComponentEnabled(false);
        }
    }

    /**
     * Setting CameraMode.NONE stops the camera from following the user, but the puck stays
     * visible.
     */
    void disableCameraTracking() {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        if (locationComponent != null) {
            locationComponent.setCameraMode(CameraMode.NONE);
        }
    }

    /**
     * Posts the result on the looper that the location component supplied. The callback is read
     * again when the post runs, so an update posted just before removeLocationUpdates is dropped
     * instead of delivered.
     */
    void pushLocationUpdate(IndoorLocation location) {
        if (locationLooper != null && locationCallback != null) {
            LocationEngineResult result = LocationEngineResult.create(location);
            new Handler(locationLooper).post(() -> {
                LocationEngineCallback<LocationEngineResult> callback = locationCallback;
                if (callback != null) {
                    callback.onSuccess(result);
                }
            });
        }

    }

    /**
     * Builds the two puck styles and activates location with compass rendering. The resource color
     * is used unless the configuration supplies a main color. The default style uses the main
     * color with the accuracy circle hidden (alpha 0) and tracking gestures managed by the
     * component. The alternate style is gray with the accuracy circle at 30% alpha.
     */
    void setLocationStyle() {
        int mainColor = ContextCompat.getColor(mapView.getContext(), R.color.pellatro_main_color);
        if (initialData != null) {
            mainColor = Color.parseColor(initialData.mainColor);
        }
        int grayColor = Color.GRAY;
        LocationComponentOptions defaultLocationOptions =
                LocationComponentOptions.builder(mapView.getContext())
                        .elevation(5)
                        .accuracyAlpha(0)
                        .accuracyColor(mainColor)
                        .foregroundTintColor(mainColor)
                        .bearingTintColor(mainColor)
                        .foregroundStaleTintColor(mainColor)
                        .trackingGesturesManagement(true)
                        .trackingAnimationDurationMultiplier(0.5f)
                        .trackingInitialMoveThreshold(100)
                        .trackingMultiFingerMoveThreshold(100)
                        .build();

        LocationComponentOptions alternateLocationOptions =
                LocationComponentOptions.builder(mapView.getContext())
                        .elevation(5)
                        .accuracyAlpha(0.3f)
                        .accuracyColor(grayColor)
                        .foregroundTintColor(grayColor)
                        .bearingTintColor(grayColor)
                        .foregroundStaleTintColor(grayColor)
                        .trackingAnimationDurationMultiplier(0.5f)
                        .trackingInitialMoveThreshold(100)
                        .trackingMultiFingerMoveThreshold(100)
                        .build();

        activateLocationComponent(defaultLocationOptions, alternateLocationOptions, true);
    }

    /**
     * Passes the language to the layer manager so it can update the place titles.
     */
    void setPlacesLanguage(String language) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        layerManager.updatePlaceTitle(language);
    }

    /**
     * Passes the language to the layer manager so it can update the venue titles.
     */
    void setVenuesLanguage(String language) {
        if (MapReadiness.isNotReady(mapView, mapboxMap)) return;
        layerManager.updateVenueTitle(language);
    }
}
