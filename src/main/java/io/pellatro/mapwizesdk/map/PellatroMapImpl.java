/*
 * Drives an indoor map on top of a Mapbox view. It loads a map configuration, then the list of
 * venues, and declares the map ready only once the map has started and the venues have arrived,
 * whichever comes last. As the camera moves, a venue is picked from the visible area; its metadata
 * becomes a cached MapState, pending universe, language and floor preferences are applied to it,
 * and its layers and place features are fetched and pushed to the view. Place features pass
 * through promoted-place and style overrides, and marker, direction and selection features are
 * filtered by the selected floor. Indoor location updates drive the location style, follow mode
 * and an optional navigation.
 */
package io.pellatro.mapwizesdk.map;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.indoorlocation.core.IndoorLocationProviderListener;
import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.DirectionPoint;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.GeoJsonApiCallback;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.Layer;
import io.pellatro.mapwizesdk.api.MapDataSource;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.PellatroApiFactory;
import io.pellatro.mapwizesdk.api.PellatroIcon;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.PlaceDetails;
import io.pellatro.mapwizesdk.api.Placelist;
import io.pellatro.mapwizesdk.api.Route;
import io.pellatro.mapwizesdk.api.Style;
import io.pellatro.mapwizesdk.api.Translation;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.VenueContentResponse;
import io.pellatro.mapwizesdk.api.VenueDetails;
import io.pellatro.mapwizesdk.api.VenueMetadataResponse;
import io.pellatro.mapwizesdk.api.VenuesResponse;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;
import io.pellatro.mapwizesdk.telemetry.EventMapStart;
import io.pellatro.mapwizesdk.telemetry.EventVenueViewEnd;
import io.pellatro.mapwizesdk.telemetry.EventVenueViewStart;
import io.pellatro.mapwizesdk.telemetry.Telemetry;
import io.pellatro.mapwizesdk.utils.GeometryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Controls the map representation and interactions.
 */
class PellatroMapImpl implements PellatroMap, IndoorLocationProviderListener {

    private Context context;
    private PellatroView pellatroView;
    private PellatroConfiguration configuration;
    private MapOptions mapOptions;
    private PellatroApi pellatroApi;
    private MapDataSource dataSource;
    /**
     * Picks which venue the visible area belongs to in updateClusters; its selection is cleared
     * when refresh is called with clearCache.
     */
    private FeatureSelector featureCache;

    /**
     * Set once the configuration loads. refresh reuses its filter, addFloorConnector uses its
     * mainColor, and its language, floor and universe seed the preferred values.
     */
    private MapConfigLoader config;

    /**
     * Venue-level features for all venues. applyHiddenFlags rewrites their is-hidden property, and
     * refresh replaces the whole collection.
     */
    private FeatureCollection venuesFeatures;
    /**
     * Place features of the entered venue for its current universe and floor. The overrides edit
     * this collection in place, each content fetch replaces it, and leaving the venue sets it to
     * null.
     */
    private FeatureCollection venueFeatures;
    /**
     * Layers of the entered venue; GeoJSON layers carry their style sheet once loaded.
     */
    private List<Layer> venueLayers;
    private List<PellatroIcon> pellatroIcons;

    /**
     * Only the keys matter: applyHiddenFlags marks a venue hidden whenever its id is a key,
     * whatever the value. The entered venue is added on enter and removed on exit.
     */
    private Map<String, Boolean> venueHiddenFlags = new HashMap<>();

    /**
     * Keyed either by place id or by "prefix>>externalId"; applyPlaceStyles tries the id first. A
     * key mapped to null acts like no style.
     */
    private Map<String, Style> placeStyles = new HashMap<>();
    /**
     * Ids of promoted places that already exist in the venue content, so only their properties
     * need changing.
     */
    private Set<String> promotedPlaceIds = new HashSet<>();
    /**
     * Promoted places that are not visible; they are kept whole because their features must be
     * built by placeToFeatures.
     */
    private Map<String, Place> promotedPlaces = new HashMap<>();
    /**
     * Promotion order across both sets above. A place's index here becomes its order value, so a
     * place promoted earlier wins a click over one promoted later.
     */
    private List<String> promotedOrder = new ArrayList<>();

    /**
     * Applied to each venue state in applyVenuePreferences. Unlike the floor and universe
     * preferences, it is never cleared after use.
     */
    private String preferredLanguage;
    /**
     * Pending floor for the next venue state. It is cleared only once a state accepts it.
     */
    private Double preferredFloor;
    /**
     * Pending universe for the next venue state. It is cleared only once a state accepts it.
     */
    private Universe preferredUniverse;

    /**
     * Language requests for venues whose state is not loaded yet. The entry stays after use, so it
     * applies on every entry into that venue.
     */
    private Map<String, String> languagesByVenue = new HashMap<>();
    /**
     * Universe requests for venues whose state is not loaded yet. applyVenuePreferences removes
     * the entry on first use.
     */
    private Map<String, Universe> universesByVenue = new HashMap<>();

    private Map<String, Venue> venuesById = new HashMap<>();
    /**
     * Cache of venue states by venue id. Re-entering a venue reuses its state, so the chosen
     * universe, floor and language carry over. refresh(true) empties it.
     */
    private Map<String, MapState> venueDataById = new HashMap<>();
    /**
     * State of the entered venue, or null outside any venue. Most getters fall back to preferences
     * or empty values when it is null.
     */
    private MapState currentVenueData;
    /**
     * Id of the latest venue asked for by loadVenueById. switchToVenue drops a successful content
     * response for any other venue.
     */
    private String pendingVenueId;

    /**
     * User markers by uuid, so onMarkerClicked can find the Marker for a tapped feature.
     */
    private Map<String, Marker> markersById = new HashMap<>();
    /**
     * Direction markers only (start, end and floor connectors). They are kept apart from user
     * markers and cleared by removeDirection.
     */
    private List<Marker> markers = new ArrayList<>();
    /**
     * Direction on display and its options. applyFloorChange reuses them to redraw the routes for
     * a new floor.
     */
    private Direction direction;
    private DirectionOptions directionOptions;
    /**
     * Non-null while navigating. Location updates are then snapped and routed through
     * updateNavigation instead of being pushed raw.
     */
    private NavigationState navigation;
    /**
     * Last received user location. Navigation needs it with a floor, and setFollowUserMode does
     * nothing until it is set.
     */
    private PellatroIndoorLocation userLocation;
    /**
     * Listener of the running navigation. stopNavigationInternal keeps it when a recompute stops
     * the old run without notifying.
     */
    private OnNavigationUpdateListener navigationListener;

    private List<PellatroMap.OnVenueEnterListener> venueEnterListeners = new ArrayList<>();
    private List<PellatroMap.OnVenueExitListener> venueExitListeners = new ArrayList<>();
    private List<PellatroMap.OnUniverseChangeListener> universeChangeListeners = new ArrayList<>();
    private List<PellatroMap.OnFloorChangeListener> floorChangeListeners = new ArrayList<>();
    private List<PellatroMap.OnFloorsChangeListener> floorsChangeListeners = new ArrayList<>();
    private List<PellatroMap.OnClickListener> clickListeners = new ArrayList<>();
    private List<PellatroMap.OnLongClickListener> longClickListeners = new ArrayList<>();
    private List<PellatroMap.OnMarkerClickListener> markerClickListeners = new ArrayList<>();
    private List<PellatroMap.OnFollowUserModeChangeListener> followModeListeners = new ArrayList<>();
    private List<PellatroMap.OnLanguageChangeListener> languageChangeListeners = new ArrayList<>();
    private List<PellatroMap.OnLanguagesChangeListener> languagesChangeListeners = new ArrayList<>();
    private List<PellatroMap.OnDirectionModesChangeListener> directionModesChangeListeners = new ArrayList<>();

    /**
     * Features of the direction markers, rendered through displayDirectionMarkers after floor
     * filtering.
     */
    private List<Feature> directionFeatures = new ArrayList<>();
    private IndoorLocationProvider indoorLocationProvider;

    /**
     * venuesLoaded and mapStarted form a handshake guarded by the synchronized methods
     * onMapStarted and onVenuesLoaded.
     */
    private boolean venuesLoaded = false;
    private boolean mapStarted = false;
    /**
     * Set by onMapReady before the queued ready callbacks run, so whenReady calls after that point
     * are answered at once.
     */
    private boolean mapReady = false;

    /**
     * Last list given to setFloors; getFloors returns it as is.
     */
    private List<Floor> floors = new ArrayList<>();

    /**
     * A Handler built with no looper argument binds to the looper of the thread that builds this
     * object, so refresh ticks run on that thread.
     */
    private Handler refreshHandler = new Handler();
    /**
     * Periodic refresh task for the entered venue, or null when none is scheduled.
     */
    private Runnable refreshRunnable = null;

    /**
     * Selection set by selectPlace: the place geometry plus a point at its center, each tagged
     * with its floor.
     */
    private List<Feature> selectedFeatures = new ArrayList<>();
    /**
     * One rendered feature per user marker, matched to its Marker through the _id property holding
     * the uuid.
     */
    private List<Feature> markerFeatures = new ArrayList<>();

    /**
     * Callbacks registered before the map was ready; notifyMapReady drains them once.
     */
    private List<PellatroView.OnPellatroReadyCallback> readyCallbacks = new ArrayList<>();
    private FollowUserMode followUserMode = FollowUserMode.NONE;

    /*
    ==========================================================================
    ==                              Initialization                          ==
    ==========================================================================
     */
    PellatroMapImpl(Context context, PellatroView pellatroView, PellatroConfiguration configuration,
                   MapOptions mapOptions, MapConfigLoader.ConfigCallback callback) {
        this.context = context;
        this.pellatroView = pellatroView;
        this.configuration = configuration;
        this.mapOptions = mapOptions;
        this.pellatroApi = PellatroApiFactory.getApi(configuration);
        this.dataSource = new MapDataSource(configuration);
        this.featureCache = new FeatureSelector();

        // Telemetry is started before any loading, tagged with the app label from getAppName.
        Telemetry.start(configuration, getAppName());

        // Everything else follows from callbacks: configuration first, then venues, then the ready
        // handshake.
        initialize(this.dataSource, pellatroApi, mapOptions, callback);
    }

    private void initialize(MapDataSource dataSource, PellatroApi pellatroApi, MapOptions mapOptions,
                            MapConfigLoader.ConfigCallback callback) {
        // The venue list callback stores the features and icons, then takes part in the ready
        // handshake through onVenuesLoaded. A failure reaches the view as a message, with a
        // fallback text when no throwable is given.
        GeoJsonApiCallback<VenuesResponse> venuesCallback = new GeoJsonApiCallback<VenuesResponse>() {
            @Override
            public void onSuccess(VenuesResponse response) {
                venuesFeatures = response.getFeatureCollection();
                pellatroIcons = response.getPellatroIcons();
                onVenuesLoaded();
            }

            @Override
            public void onFailure(Throwable throwable) {
                pellatroView.dispatchFailure("Error fetching venues: " + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
            }
        };
        // The configuration has to load first because the venue request needs its filter.
        loadConfiguration(mapOptions, pellatroApi, loadedConfig -> {
            config = loadedConfig;
            // The language overrides the preference only when the config gives one. Floor and
            // universe are copied even when null, so they replace any value set before the config
            // loaded.
            if (config.language != null) {
                preferredLanguage = config.language;
            }
            preferredFloor = config.floor;
            preferredUniverse = config.universe;
            dataSource.getVenuesGeojson(config.filter, true, false, venuesCallback);

            // The config callback fires right after the venue request is sent, not after the
            // venues arrive.
            callback.onConfigReady(config);
        });
    }

    /**
     * Each side of the handshake sets its own flag, then checks the other under the same lock, so
     * whichever of the two runs second posts onMapReady. With one call to each, it is posted
     * exactly once.
     */
    synchronized void onMapStarted() {
        mapStarted = true;
        if (venuesLoaded) {
            new Handler(Looper.getMainLooper()).post(this::onMapReady);
        }
    }

    /**
     * The order matters: labels get their language, icons are registered before features that
     * refer to them, and hidden flags are applied. Then a synthetic camera-idle event runs venue
     * selection for the starting view without waiting for the user to move.
     */
    private void onMapReady() {
        pellatroView.setVenuesLanguage(preferredLanguage);
        addIcons(pellatroIcons);
        applyHiddenFlags(venuesFeatures, venueHiddenFlags);
        pellatroView.cameraIdleListener.onCameraIdle();
        // Set before the callbacks are drained, so any whenReady made from inside a ready callback
        // runs at once instead of being queued.
        this.mapReady = true;
        Telemetry.getInstance().logEvent(new EventMapStart());
        notifyMapReady(readyCallbacks);
    }

    /**
     * Counterpart of onMapStarted. venuesFeatures and pellatroIcons are assigned before this runs,
     * so onMapReady always has venue data to draw.
     */
    private synchronized void onVenuesLoaded() {
        venuesLoaded = true;
        if (mapStarted) {
            new Handler(Looper.getMainLooper()).post(this::onMapReady);
        }
    }

    // Pushes the last known user location to the map view
    private void showUserLocation() {
        // Does nothing until a first location has been received. It is used when navigation stops
        // or recomputes, to show the raw position instead of the snapped one.
        if (this.userLocation != null) {
            this.pellatroView.pushLocationUpdate(userLocation);
        }
    }


    // Clear map layers
    private void resetMapView() {
        this.pellatroView.clearLayerFeatures();
        this.pellatroView.resetLayers();
    }

    // Clear venue references, notify floor/universe/exit
    private void clearCurrentVenue() {
        // Callers must check that a venue is entered, because state is dereferenced. The state is
        // captured before the fields are nulled so the exit notice can still name the venue.
        // Removing the hidden flag shows the venue's footprint again before listeners get a null
        // floor, no floors, no universes and the exit.
        MapState state = this.currentVenueData;
        this.currentVenueData = null;
        this.venueFeatures = null;
        this.venueLayers = null;
        venueHiddenFlags.remove(state.getVenue().getId());
        applyHiddenFlags(venuesFeatures, venueHiddenFlags);
        resetMapView();
        notifyFloorChange((Floor) null);
        setFloors(new ArrayList<>());
        notifyUniversesChange(new ArrayList<>());
        notifyVenueExit(state.getVenue());
    }

    // Rebuild direction + marker Feature lists, apply to pellatroView
    private void refreshFeatures() {
        // Three lists are filtered the same way. A feature with no floor property is kept on every
        // floor, and one with a floor is kept only when it matches the selected floor. For
        // example, a marker tagged floor 1.0 is dropped while floor 2 is shown.
        List<Feature> directionFeaturesToRender = new ArrayList<>();
        for (Feature feature : directionFeatures) {
            if (feature.hasNonNullValueForProperty("floor")) {
                Double floor = (Double) feature.getNumberProperty("floor");
                if (!Floor.areSameFloor(floor, getFloor())) continue;
            }
            directionFeaturesToRender.add(feature);
        }

        List<Feature> markerFeaturesToRender = new ArrayList<>();
        for (Feature feature : markerFeatures) {
            if (feature.hasNonNullValueForProperty("floor")) {
                Double floor = (Double) feature.getNumberProperty("floor");
                if (!Floor.areSameFloor(floor, getFloor())) continue;
            }
            markerFeaturesToRender.add(feature);
        }
        // This local list shadows the field of the same name; the field is the source and this
        // copy is what is drawn.
        List<Feature> selectedFeatures = new ArrayList<>();
        if (this.selectedFeatures != null) {
            for (Feature feature : this.selectedFeatures) {
                if (feature.hasNonNullValueForProperty("floor")) {
                    Double floor = (Double) feature.getNumberProperty("floor");
                    if (!Floor.areSameFloor(floor, getFloor())) continue;
                }
                selectedFeatures.add(feature);
            }
        }

        // Each call replaces its whole set in the view, so a feature missing from these lists
        // disappears from the map.
        pellatroView.displayDirectionMarkers(directionFeaturesToRender);
        pellatroView.renderFeatures(markerFeaturesToRender);
        pellatroView.setDisplayedFeatures(selectedFeatures);
    }

    /*
    ==========================================================================
    ==                             Recompute                                ==
    ==========================================================================
     */

    // Render layers and features, then apply the floor change
    private void applyLayers(Floor floor, List<Layer> layers, FeatureCollection fc) {
        // Layers and features go in first so that the floor change filters markers and routes
        // against content that is already drawn.
        applyLayers(layers, fc);
        applyFloorChange(floor);
    }

    // Promoted place visibility toggling
    private void applyPromotedPlaces(FeatureCollection fc, Map<String, Place> promotedPlaces, Set<String> promotedPlaceIds) {
        // Each feature falls into one of three cases. A visible promoted place gets an override
        // order and isPromoted. A hidden promoted place whose feature already exists is noted so
        // it is not added twice. Any other feature loses those properties, and if it was built for
        // a no-longer-promoted hidden place it is dropped. For example, with promotedOrder [A, B],
        // A visible and B hidden and absent: A gets order 0, and B is added with order 1.
        if (fc.features() == null) return;
        ArrayList<String> treatedIds = new ArrayList<>();
        List<Feature> featureToRemove = new ArrayList<>();
        for (int i = 0; i < fc.features().size(); i++) {
            Feature feature = fc.features().get(i);
            String id = feature.getStringProperty("_id");
            if (promotedPlaceIds.contains(id)) {
                feature.addNumberProperty(PellatroConstants.overridePropertyKey("order"), promotedOrder.indexOf(id));
                feature.addBooleanProperty("isPromoted", true);
            } else if (promotedPlaces.containsKey(id)) {
                treatedIds.add(id);
            } else {
                if (feature.getProperty("was-invisible") != null) {
                    featureToRemove.add(feature);
                }
                feature.removeProperty(PellatroConstants.overridePropertyKey("order"));
                feature.removeProperty("isPromoted");
            }
        }
        // Removal waits until after the index loop, because removing inside it would shift the
        // list and skip the next feature.
        for (Feature feature : featureToRemove) {
            fc.features().remove(feature);
        }
        // Adds the features of each hidden promoted place that is not yet in the collection. A
        // polygon place adds two features.
        for (String id : promotedPlaces.keySet()) {
            if (treatedIds.contains(id)) continue;
            Place place = promotedPlaces.get(id);
            List<Feature> newFeatures = placeToFeatures(place);
            fc.features().addAll(newFeatures);
        }
    }

    // Invisible place -> GeoJSON Feature conversion
    private List<Feature> placeToFeatures(Place place) {
        // Titles and subtitles are written once per translation under language-suffixed keys, so
        // the language "en" gives title_en and subtitle_en, which the click handlers read first.
        if (place == null) return new ArrayList<>();
        List<Feature> featureList = new ArrayList<>();
        JsonObject properties = new JsonObject();
        for (Translation translation : place.getTranslations()) {
            properties.addProperty("title_" + translation.getLanguage(), translation.getTitle());
            properties.addProperty("subtitle_" + translation.getLanguage(), translation.getSubtitle());
        }
        properties.addProperty("_id", place.getId());
        properties.addProperty("icon-url", place.getIconUrl());
        properties.addProperty("is-clickable", place.getClickable());
        // The order is written under the plain "order" key. notifyFeatureListClick falls back to
        // this key when the PellatroConstants.overridePropertyKey("order") key is absent.
        properties.addProperty("order", promotedOrder.indexOf(place.getId()));
        properties.addProperty("fill-color", place.getFillColor());
        properties.addProperty("fill-opacity", place.getFillOpacity());
        properties.addProperty("stroke-color", place.getStrokeColor());
        properties.addProperty("stroke-opacity", place.getStrokeOpacity());
        properties.addProperty("stroke-width", place.getStrokeWidth());
        // Marks the feature as built here, so applyPromotedPlaces can drop it once the place is no
        // longer promoted.
        properties.addProperty("was-invisible", true);
        properties.addProperty("isPromoted", true);
        properties.addProperty("object-class", "place");
        properties.addProperty("marker-display", place.getMarkerDisplay());
        properties.addProperty("polygon-display", true);
        properties.addProperty("title-display", true);
        // featureToLatLngFloor reads latitude and longitude from this default-center object when
        // the feature is clicked.
        properties.add("default-center", new JsonParser().parse(place.getMarkerCoordinate().toJSONString()).getAsJsonObject());
        properties.addProperty("floor", place.getFloor());
        // A point feature at the marker coordinate is always made. A second feature with the same
        // properties object is added only when the geometry is a Polygon.
        Feature pointFeature = Feature.fromGeometry(Point.fromLngLat(place.getMarkerCoordinate().getLongitude(), place.getMarkerCoordinate().getLatitude()), properties);
        featureList.add(pointFeature);
        if (place.getGeometry() instanceof Polygon) {
            Feature geometryFeature = Feature.fromGeometry(place.getGeometry(), properties);
            featureList.add(geometryFeature);
        }
        return featureList;
    }

    // Place style application
    private void applyPlaceStyles(FeatureCollection fc, Map<String, Style> placeStyles, List<String> externalIds) {
        // A style found by place id wins. Only when none exists are "prefix>>externalId" keys
        // tried, with prefixes from the venue state's supported-languages list, and the loops keep
        // going, so the last matching key wins. For example, with prefixes [x, y], id e1 and
        // styles under both x>>e1 and y>>e1, the y>>e1 style is used.
        if (fc.features() == null) return;

        for (int i = 0; i < fc.features().size(); i++) {
            Feature feature = fc.features().get(i);
            String id = feature.getStringProperty("_id");
            Style style = placeStyles.get(id);
            // Try to find style by externalId
            if (feature.getProperty("externalIds") != null) {
                JsonArray allIds = feature.getProperty("externalIds").getAsJsonArray();
                if (style == null) {
                    for (String externalId : externalIds) {
                        for (int j = 0; j < allIds.size(); j++) {
                            String key = externalId + ">>" + allIds.get(j).getAsString();
                            if (placeStyles.containsKey(key)) {
                                style = placeStyles.get(key);
                            }
                        }
                    }
                }
            }

            if (style != null) {
                applyStyle(feature, style);
            } else {
                removeStyleProperties(feature);
            }
        }
    }

    // Apply style properties to a feature
    private void applyStyle(Feature feature, Style style) {
        // Writes the same ten override keys that removeStyleProperties strips; a new style field
        // has to be added to both lists.
        feature.addStringProperty(PellatroConstants.overridePropertyKey("icon-url"), style.getIconName());
        feature.addStringProperty(PellatroConstants.overridePropertyKey("fill-color"), style.getFillColor());
        feature.addNumberProperty(PellatroConstants.overridePropertyKey("fill-opacity"), style.getFillOpacity());
        feature.addNumberProperty(PellatroConstants.overridePropertyKey("stroke-opacity"), style.getStrokeOpacity());
        feature.addNumberProperty(PellatroConstants.overridePropertyKey("stroke-width"), style.getStrokeWidth());
        feature.addStringProperty(PellatroConstants.overridePropertyKey("stroke-color"), style.getStrokeColor());
        feature.addBooleanProperty(PellatroConstants.overridePropertyKey("marker-display"), style.getMarkerDisplay());
        feature.addBooleanProperty(PellatroConstants.overridePropertyKey("polygon-display"), style.getShapeDisplay());
        feature.addBooleanProperty(PellatroConstants.overridePropertyKey("title-display"), style.getTitleDisplay());
        feature.addStringProperty(PellatroConstants.overridePropertyKey("title_"), style.getTitle());
    }

    // Style removal
    private void removeStyleProperties(Feature feature) {
        feature.removeProperty(PellatroConstants.overridePropertyKey("icon-url"));
        feature.removeProperty(PellatroConstants.overridePropertyKey("fill-color"));
        feature.removeProperty(PellatroConstants.overridePropertyKey("fill-opacity"));
        feature.removeProperty(PellatroConstants.overridePropertyKey("marker-display"));
        feature.removeProperty(PellatroConstants.overridePropertyKey("polygon-display"));
        feature.removeProperty(PellatroConstants.overridePropertyKey("title-display"));
        feature.removeProperty(PellatroConstants.overridePropertyKey("stroke-opacity"));
        feature.removeProperty(PellatroConstants.overridePropertyKey("stroke-width"));
        feature.removeProperty(PellatroConstants.overridePropertyKey("stroke-color"));
        feature.removeProperty(PellatroConstants.overridePropertyKey("title_"));
    }

    // Feature collection re-render
    private void applyFeatures(FeatureCollection fc) {
        // Used when only promotions change: the overrides are reapplied and only the search
        // features are updated, with no layer rebuild. Callers must be inside a venue, because
        // currentVenueData is dereferenced.
        applyPromotedPlaces(fc, promotedPlaces, promotedPlaceIds);
        applyPlaceStyles(fc, placeStyles, currentVenueData.getSupportedLanguages());
        pellatroView.setSearchFeatures(fc);
    }

    // Layer rendering
    private void applyLayers(List<Layer> layers, FeatureCollection fc) {
        // Full re-render path for a style change or new content. The overrides run before the
        // layers and features are replaced, so the view never gets an un-overridden collection.
        applyPromotedPlaces(fc, promotedPlaces, promotedPlaceIds);
        applyPlaceStyles(fc, placeStyles, currentVenueData.getSupportedLanguages());
        pellatroView.setLayersAndFeatures(layers, fc);
    }

    // Loads the venue content after a universe change
    private void applyVenueContent(MapState state) {
        // Follows a universe change on the entered venue. The state's selected floor must be
        // non-null, because its number is read at once.
        String venueId = state.getVenue().getId();
        String universeId = state.getUniverse().getId();
        Double floorNumber = state.getSelectedFloor().getNumber();

        GeoJsonApiCallback<VenueContentResponse> venueContentCallback = new GeoJsonApiCallback<VenueContentResponse>() {
            @Override
            public void onSuccess(VenueContentResponse venueContentResponse) {
                // A null response is dropped without posting anything, so listeners get no change
                // or error for it.
                if (venueContentResponse == null) return;
                new Handler(Looper.getMainLooper()).post(() -> {
                    currentVenueData = state;
                    // The view is reset here, unlike on a floor change or a periodic refresh,
                    // because a new universe may have entirely different layers.
                    resetMapView();
                    venueLayers = new ArrayList<>();
                    for (Layer layer : venueContentResponse.getLayers()) {
                        // Attach the style sheet referenced by GeoJSON layers
                        if (layer.getType().equals("GeoJSON")) {
                            layer.setStyleSheet(currentVenueData.getStyleSheet(layer.getStyleSheetId()));
                        }
                        venueLayers.add(layer);
                    }
                    venueFeatures = venueContentResponse.getFeatureCollection();
                    applyLayers(currentVenueData.getSelectedFloor(), venueLayers, venueFeatures);
                    notifyUniverseChange(currentVenueData.getUniverse());
                    notifyDirectionModesChange(state.getDirectionModes());
                    setFloors(state.getFloors());
                    notifyFloorChange(state.getSelectedFloor());
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("io.pellatro.map", "Error retrieving venue content : " + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
                // On failure listeners still get the state's universe, modes and floors, but the
                // floor is cleared and the map is drawn empty.
                new Handler(Looper.getMainLooper()).post(() -> {
                    notifyUniverseChangeError(state.getUniverse(), throwable != null ? throwable : new Throwable("Unresolved error"));
                    notifyUniverseChange(currentVenueData.getUniverse());
                    notifyDirectionModesChange(state.getDirectionModes());
                    setFloors(state.getFloors());
                    notifyFloorChange((Floor) null);
                    currentVenueData.setFloor((Double) null);
                    applyLayers(new ArrayList<>(), FeatureCollection.fromFeatures(new ArrayList<>()));
                });
            }
        };

        dataSource.getVenueContent(venueId, universeId, floorNumber, true, false, venueContentCallback);
    }

    // Venue activation (enter)
    private void switchToVenue(MapState state) {
        // The success path checks pendingVenueId, so if another venue was asked for while this
        // request was in flight, this one only reports an exit and is not applied. When it
        // matches, the venue is hidden in the venue-level layer, its layers are drawn, the refresh
        // timer starts, and then enter, universes, universe, modes, floors, floor, languages and
        // language are announced in that order.
        GeoJsonApiCallback<VenueContentResponse> venueContentCallback = new GeoJsonApiCallback<VenueContentResponse>() {
            @Override
            public void onSuccess(VenueContentResponse venueContentResponse) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (venueContentResponse == null) return;

                    if (pendingVenueId == null || !pendingVenueId.equals(state.getVenue().getId())) {
                        // Another venue has been selected in the meantime
                        notifyVenueExit(state.getVenue());
                        return;
                    }
                    pendingVenueId = null;
                    currentVenueData = state;
                    venueLayers = new ArrayList<>();
                    for (Layer layer : venueContentResponse.getLayers()) {
                        if (layer.getType().equals("GeoJSON")) {
                            layer.setStyleSheet(currentVenueData.getStyleSheet(layer.getStyleSheetId()));
                        }
                        venueLayers.add(layer);
                    }
                    venueFeatures = venueContentResponse.getFeatureCollection();
                    // Hiding the entered venue's feature in the venue-level collection lets its
                    // own layers show without the venue footprint drawn on top.
                    venueHiddenFlags.put(currentVenueData.getVenue().getId(), true);
                    pellatroView.setPlacesLanguage(state.getLanguage());
                    applyHiddenFlags(venuesFeatures, venueHiddenFlags);
                    applyLayers(currentVenueData.getSelectedFloor(), venueLayers, venueFeatures);

                    startVenueRefresh(currentVenueData.getVenue());
                    notifyVenueEnter(state.getVenue());
                    notifyUniversesChange(state.getUniverses());
                    notifyUniverseChange(state.getUniverse());
                    notifyDirectionModesChange(state.getDirectionModes());
                    setFloors(state.getFloors());
                    notifyFloorChange(state.getSelectedFloor());
                    notifyLanguagesChange(state.getVenue().getSupportedLanguages());
                    notifyLanguageChange(state.getLanguage());
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("io.pellatro.map", "Error retrieving venue content : " + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
                // The failure path does not check pendingVenueId. It still makes the state current
                // and hides the footprint, but reports onVenueEnterError, clears the floor and
                // starts no refresh timer.
                new Handler(Looper.getMainLooper()).post(() -> {
                    currentVenueData = state;
                    venueHiddenFlags.put(currentVenueData.getVenue().getId(), true);
                    pellatroView.setPlacesLanguage(state.getLanguage());
                    applyHiddenFlags(venuesFeatures, venueHiddenFlags);
                    notifyVenueEnterError(state.getVenue(), throwable != null ? throwable : new Throwable("Unresolved error"));
                    notifyUniversesChange(state.getUniverses());
                    notifyUniverseChange(state.getUniverse());
                    notifyDirectionModesChange(state.getDirectionModes());
                    setFloors(state.getFloors());
                    notifyFloorChange((Floor) null);
                    state.setFloor((Double) null);
                    notifyLanguagesChange(state.getVenue().getSupportedLanguages());
                    notifyLanguageChange(state.getLanguage());
                });
            }
        };

        // The selected floor must be non-null here, because its number is read to build the
        // request.
        String venueId = state.getVenue().getId();
        String universeId = state.getUniverse().getId();
        Double floorNumber = state.getSelectedFloor().getNumber();
        dataSource.getVenueContent(venueId, universeId, floorNumber, true, false, venueContentCallback);
    }

    // Determines which venue to enter for the visible area
    void updateClusters(LatLngFloor location, double zoom, LatLngBounds latLngBounds) {
        // The selector gets all venue features plus the camera bounds, location and zoom, and
        // reports a venue id. The result is posted to the main looper, and a null id leaves the
        // current venue through updateVenue.
        featureCache.select(venuesFeatures, latLngBounds, location, zoom, venueId ->
                new Handler(Looper.getMainLooper()).post(() -> updateVenue(venueId)));
    }

    // Click on the map itself (type 0)
    void notifyClick(LatLngFloor point, boolean isLongClick) {
        // Type 0 marks a click on the bare map. Listeners run on the main looper.
        ClickEvent clickEvent = new ClickEvent.ClickEventBuilder()
                .location(point)
                .type(0)
                .build();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isLongClick) {
                for (PellatroMap.OnLongClickListener listener : longClickListeners) {
                    listener.onLongClickEvent(clickEvent);
                }
            } else {
                for (PellatroMap.OnClickListener listener : clickListeners) {
                    listener.onClickEvent(clickEvent);
                }
            }
        });
    }

    // Click on a venue (type 2)
    void notifyFeatureClick(LatLngFloor point, Feature feature, boolean isLongClick) {
        // Builds a VenuePreview from the venue feature's default-* properties, which must be
        // present because their number values are read directly. Unlike notifyClick, listeners run
        // on the calling thread.
        String id = feature.getStringProperty("_id");
        // The language-specific title is preferred, for example title_en, falling back to the
        // plain title.
        String title = feature.getStringProperty("title_" + getLanguage());
        if (title == null) {
            title = feature.getStringProperty("title");
        }
        String iconUrl = feature.getStringProperty("icon-url");

        JsonObject center = feature.getProperty("default-center").getAsJsonObject();
        double lat = center.get("latitude").getAsDouble();
        double lng = center.get("longitude").getAsDouble();


        LatLng latLng = new LatLng(lat, lng);

        Double defaultZoom = feature.getNumberProperty("default-zoom").doubleValue();
        Double defaultFloor = feature.getNumberProperty("default-floor").doubleValue();
        Double defaultBearing = feature.getNumberProperty("default-bearing").doubleValue();
        // Normalizes a negative bearing into 0–360: -90 becomes 270.
        defaultBearing = defaultBearing < 0 ? defaultBearing + 360 : defaultBearing;
        Double defaultPitch = feature.getNumberProperty("default-pitch").doubleValue();

        VenuePreview venuePreview = new VenuePreview(id, title, iconUrl, latLng, defaultZoom, defaultBearing, defaultFloor, defaultPitch, pellatroApi);

        ClickEvent clickEvent = new ClickEvent.ClickEventBuilder()
                .location(point)
                .type(2)
                .preview(venuePreview)
                .build();
        if (isLongClick) {
            for (PellatroMap.OnLongClickListener listener : longClickListeners) {
                listener.onLongClickEvent(clickEvent);
            }
        } else {
            for (PellatroMap.OnClickListener listener : clickListeners) {
                listener.onClickEvent(clickEvent);
            }
        }
    }

    // Click on a place (type 1); the feature with the lowest order wins
    void notifyFeatureListClick(LatLngFloor point, List<Feature> features, boolean isLongClick) {
        // The caller's list is sorted in place and must not be empty, because its first element is
        // read. Each feature's order comes from the override key, then the plain order key, then
        // 1000. For example, a promoted feature with override order 0, one with plain order 5 and
        // one with neither sort 0, 5, 1000, and the promoted one is reported.
        Collections.sort(features, (o1, o2) -> {
            Integer o1Order = null;
            if (o1.hasNonNullValueForProperty(PellatroConstants.overridePropertyKey("order"))) {
                o1Order = o1.getNumberProperty(PellatroConstants.overridePropertyKey("order")).intValue();
            }
            if (o1Order == null) {
                if (o1.hasNonNullValueForProperty("order")) {
                    o1Order = o1.getNumberProperty("order").intValue();
                }
            }
            Integer o2Order = null;
            if (o2.hasNonNullValueForProperty(PellatroConstants.overridePropertyKey("order"))) {
                o2Order = o2.getNumberProperty(PellatroConstants.overridePropertyKey("order")).intValue();
            }
            if (o2Order == null) {
                if (o2.hasNonNullValueForProperty("order")) {
                    o2Order = o2.getNumberProperty("order").intValue();
                }
            }
            if (o1Order == null) o1Order = 1000;
            if (o2Order == null) o2Order = 1000;
            return o1Order - o2Order;
        });
        Feature feature = features.get(0);

        String id = feature.getStringProperty("_id");

        String title = feature.getStringProperty("title_" + getLanguage());
        if (title == null) {
            title = feature.getStringProperty("title");
        }
        String subtitle = feature.getStringProperty("subtitle_" + getLanguage());
        if (subtitle == null) {
            subtitle = feature.getStringProperty("subtitle");
        }
        String iconUrl = feature.getStringProperty("icon-url");

        LatLngFloor center = featureToLatLngFloor(feature);

        // Without a min-zoom property, the preview uses zoom 18.
        Double zoom = 18.0;
        if (feature.hasNonNullValueForProperty("min-zoom")) {
            zoom = feature.getNumberProperty("min-zoom").doubleValue();
        }
        // Builds every prefix>>id pair from the venue state's supported-languages list and the
        // feature's externalIds. Two prefixes and one id give two entries, and the list stays
        // empty outside a venue.
        List<String> externalId = new ArrayList<>();
        if (feature.getProperty("externalIds") != null) {
            JsonArray ids = feature.getProperty("externalIds").getAsJsonArray();
            if (currentVenueData != null) {
                for (String externalIdKey : currentVenueData.getSupportedLanguages()) {
                    for (int i = 0; i < ids.size(); i++) {
                        externalId.add(externalIdKey + ">>" + ids.get(i).getAsString());
                    }
                }
            }
        }

        PlacePreview placePreview = new PlacePreview(id, title, subtitle, iconUrl, center, zoom, pellatroApi, externalId);

        ClickEvent clickEvent = new ClickEvent.ClickEventBuilder()
                .location(point)
                .type(1)
                .preview(placePreview)
                .build();
        if (isLongClick) {
            for (PellatroMap.OnLongClickListener listener : longClickListeners) {
                listener.onLongClickEvent(clickEvent);
            }
        } else {
            for (PellatroMap.OnClickListener listener : clickListeners) {
                listener.onClickEvent(clickEvent);
            }
        }
    }

    /**
     * Reads the center from the default-center object; the floor is null when the feature has no
     * floor property.
     */
    private LatLngFloor featureToLatLngFloor(Feature feature) {
        JsonObject center = feature.getProperty("default-center").getAsJsonObject();
        double lat = center.get("latitude").getAsDouble();
        double lng = center.get("longitude").getAsDouble();
        Double floor = null;
        if (feature.hasNonNullValueForProperty("floor")) {
            floor = feature.getNumberProperty("floor").doubleValue();
        }
        return new LatLngFloor(lat, lng, floor);
    }

    // Marker tap
    void onMarkerClicked(final String uuid) {
        // The lookup runs in order. Direction markers come first: a floor connector switches to
        // its destination floor and stops following the user, and any other direction marker is
        // consumed silently. Then user markers, which go to marker listeners. Anything else is
        // treated as a place id and reported as a place click at its default center.
        Marker foundMarker;
        for (Marker marker : markers) {
            if (marker.getUuid().equals(uuid)) {
                foundMarker = marker;
                if (foundMarker instanceof FloorMarker) {
                    setFloorInternal(((FloorMarker) foundMarker).getFloor(), true);
                }
                return;
            }
        }
        Marker marker = markersById.get(uuid);
        if (marker != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (PellatroMap.OnMarkerClickListener listener : markerClickListeners) {
                    listener.onMarkerClick(marker);
                }
            });
        } else {
            List<Feature> features = new ArrayList<>();
            Feature feature = findFeatureById(uuid);
            features.add(feature);
            notifyFeatureListClick(featureToLatLngFloor(feature), features, false);
        }
    }

    /**
     * Two passes: a Polygon feature with the id is preferred, so selection gets the shape, else
     * the first feature with that id, such as a point. Returns null when none matches.
     * venueFeatures must be set.
     */
    private Feature findFeatureById(String id) {
        List<Feature> features = venueFeatures.features();
        if (features == null) return null;
        for (Feature feature : features) {
            if (id.equals(feature.getStringProperty("_id"))) {
                if (feature.geometry() instanceof Polygon) return feature;
            }
        }
        for (Feature feature : features) {
            if (id.equals(feature.getStringProperty("_id"))) {
                return feature;
            }
        }
        return null;
    }

    /*
    ==========================================================================
    ==                        Location & Navigation                         ==
    ==========================================================================
     */

    private void updateLocationView(IndoorLocation location, Double floor) {
        // The alternate style is used only when both the location floor and the shown floor are
        // known and differ; a missing floor on either side gives the default style.
        if (location == null) return;
        if (location.getFloor() != null && floor != null && !floor.equals(location.getFloor())) {
            pellatroView.applyAlternateLocationStyle();
        } else {
            pellatroView.applyDefaultLocationStyle();
        }
    }

    /**
     * Pulls the provider's last fix, restyles for the shown floor and stores it. Returns null,
     * leaving userLocation unchanged, when there is no provider or no fix.
     */
    IndoorLocation refreshLastLocation() {
        if (indoorLocationProvider != null && indoorLocationProvider.getLastLocation() != null) {
            updateLocationView(indoorLocationProvider.getLastLocation(), (getFloor() != null ? getFloor().getNumber() : null));
            this.userLocation = new PellatroIndoorLocation(indoorLocationProvider.getLastLocation());
            return this.userLocation;
        }
        return null;
    }

    /**
     * The order per update: restyle against the shown floor, store the location, push it raw or
     * pass it through navigation, then follow the user's floor if a follow mode is on. false keeps
     * follow mode on, since this floor change comes from the user's movement.
     */
    @Override
    public void onIndoorLocationChange(IndoorLocation indoorLocation) {
        if (indoorLocation == null) {
            return;
        }
        updateLocationView(indoorLocation, (getFloor() != null ? getFloor().getNumber() : null));
        this.userLocation = new PellatroIndoorLocation(indoorLocation);
        if (navigation == null) {
            pellatroView.pushLocationUpdate(indoorLocation);
        } else {
            updateNavigation(indoorLocation);
        }
        if (followUserMode == FollowUserMode.FOLLOW_USER || followUserMode == FollowUserMode.FOLLOW_USER_AND_HEADING) {
            setFloorInternal(indoorLocation.getFloor(), false);
        }
    }

    /**
     * The location is snapped onto the route and the listener decides. When it keeps the route,
     * the route is drawn for the shown floor and the snapped position is pushed. Otherwise the raw
     * position is shown and a new direction is asked for to the same point, mode and options.
     * Without a listener, nothing is drawn or pushed.
     */
    private void updateNavigation(IndoorLocation location) {
        IndoorLocation snapedLocation = NavigationSnapper.snap(navigation, location);
        NavigationInfo navigationInfo = computeNavigationInfo(navigation, location, snapedLocation);

        if (navigationListener == null) {
            return;
        }
        if (!navigationListener.shouldRecomputeNavigation(navigationInfo)) {
            Double floorNumber = (getFloor() != null ? getFloor().getNumber() : null);
            showNavigationRoute(navigation, floorNumber);
            pellatroView.pushLocationUpdate(snapedLocation);
        } else {
            showUserLocation();
            try {
                // false means the old run is stopped without calling navigationDidStop, because
                // the same listener carries on with the new route.
                requestNavigation(navigation.point, navigation.mode, navigation.options, navigationListener, false);
            } catch (NavigationException e) {
                // If no route can be requested (no floor known), navigation stops quietly and the
                // listener gets the failure.
                stopNavigationInternal(false);
                navigationListener.navigationDidFail(e);
            }
        }
    }

    /**
     * Remaining distance is the total minus the distance traveled, and the duration is that
     * divided by 1.3: 130 remaining gives 100. The distance from the route is the gap between the
     * raw and snapped points, unless the user's floor matches no route floor, for example on floor
     * 2 with routes on 0 and 1. It is then Double.MAX_VALUE, so the listener sees the user as off
     * route.
     */
    private NavigationInfo computeNavigationInfo(NavigationState navigation, IndoorLocation location, IndoorLocation snappedLocation) {
        double traveledDistance = navigation.getTraveledDistance();
        NavigationInfo navigationInfo = new NavigationInfo();
        navigationInfo.setDistance(navigation.direction.getDistance() - traveledDistance);
        navigationInfo.setDuration(navigationInfo.getDistance() / 1.3);

        navigationInfo.setDistanceFromRoute(GeometryUtils.getDistance(
                new LatLng(location.getLatitude(), location.getLongitude()),
                new LatLng(snappedLocation.getLatitude(), snappedLocation.getLongitude())
        ));
        boolean outsideFloors = true;
        for (Route route : navigation.direction.getRoutes()) {
            if (location.getFloor() != null && route.getFloor() != null && route.getFloor().equals(location.getFloor())) {
                outsideFloors = false;
            }
        }
        if (outsideFloors) {
            navigationInfo.setDistanceFromRoute(Double.MAX_VALUE);
        }
        return navigationInfo;
    }

    @Override
    public void onProviderStarted() {
        pellatroView.enableLocationComponent();
    }

    @Override
    public void onProviderStopped() {
        pellatroView.disableLocationComponent();
    }

    // Displays a computed navigation and notifies its listener
    private void startNavigationUpdates(NavigationState navigation, OnNavigationUpdateListener listener) {
        // Runs on the main looper. The listener is set first, and applyDirection is called with
        // calledFromNavigation true so it does not stop the navigation just created. The last
        // location is then replayed so the route and snapped position show at once, before
        // navigationDidStart.
        new Handler(Looper.getMainLooper()).post(() -> {
            this.navigationListener = listener;
            applyDirection(navigation.direction, navigation.options, true);
            onIndoorLocationChange(userLocation);
            listener.navigationDidStart();
        });
    }

    /**
     * A null listener makes this do nothing. A missing location or floor throws
     * NavigationException before any state changes. Any running navigation is stopped first, with
     * notification only when shouldStopNavigation is true. navigationWillStart fires before the
     * request is sent.
     */
    private void requestNavigation(DirectionPoint point, DirectionMode mode, DirectionOptions options, OnNavigationUpdateListener listener, boolean shouldStopNavigation) throws NavigationException {
        if (listener == null) {
            return;
        }
        if (userLocation == null || userLocation.getFloor() == null) {
            throw new NavigationException();
        }
        if (navigation != null) {
            stopNavigationInternal(shouldStopNavigation);
        }
        listener.navigationWillStart();
        LatLngFloor from = new LatLngFloor(userLocation.getLatitude(), userLocation.getLongitude(), userLocation.getFloor());
        PellatroApiFactory.getApi(configuration).getDirection(from, point, mode, new ApiCallback<Direction>() {
            @Override
            public void onSuccess(Direction direction) {
                navigation = new NavigationState(direction, point, options, mode);
                startNavigationUpdates(navigation, listener);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.navigationDidFail(throwable);
            }
        });
    }

    private void stopNavigationInternal(boolean notifyListener) {
        // Does nothing when no navigation is running. With notifyListener false the listener is
        // kept for the recompute that follows, and in both cases the raw location is shown and the
        // direction is removed.
        if (navigation == null) {
            return;
        }
        navigation = null;
        if (notifyListener && navigationListener != null) {
            navigationListener.navigationDidStop();
        }
        if (notifyListener) {
            navigationListener = null;
        }
        showUserLocation();
        removeDirection();
        pellatroView.clearDirections();
    }

    /*
    ==========================================================================
    ==                          Venue management                            ==
    ==========================================================================
     */

    // Periodic venue metadata refresh
    private void refreshVenueMetadata(final Venue venue) {
        // Runs on each refresh tick. The result is applied to whichever venue is entered when it
        // arrives, and the content is reloaded even when the metadata response is null; nothing
        // happens if the venue was left meanwhile.
        GeoJsonApiCallback<VenueMetadataResponse> venueMetadataCallback = new GeoJsonApiCallback<VenueMetadataResponse>() {
            @Override
            public void onSuccess(VenueMetadataResponse venueMetadataResponse) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (currentVenueData == null) return;
                    if (venueMetadataResponse != null) {
                        updateVenueMetadata(currentVenueData, venueMetadataResponse);
                    }
                    reloadVenueContent(currentVenueData);
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("io.pellatro.map", "Error updating venue " + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
            }
        };

        dataSource.getVenueMetadata(venue.getId(), false, true, venueMetadataCallback);
    }

    // Reloads the venue content during a periodic refresh
    private void reloadVenueContent(MapState state) {
        // Quiet variant of the content load for periodic refresh: the view is not reset, no
        // listener is told anything, and a failure is only logged.
        String venueId = state.getVenue().getId();
        String universeId = state.getUniverse().getId();
        Double floorNumber = state.getSelectedFloor().getNumber();

        GeoJsonApiCallback<VenueContentResponse> venueContentCallback = new GeoJsonApiCallback<VenueContentResponse>() {
            @Override
            public void onSuccess(VenueContentResponse venueContentResponse) {
                if (venueContentResponse == null) return;
                new Handler(Looper.getMainLooper()).post(() -> {
                    currentVenueData = state;
                    venueLayers = new ArrayList<>();
                    for (Layer layer : venueContentResponse.getLayers()) {
                        if (layer.getType().equals("GeoJSON")) {
                            layer.setStyleSheet(currentVenueData.getStyleSheet(layer.getStyleSheetId()));
                        }
                        venueLayers.add(layer);
                    }
                    venueFeatures = venueContentResponse.getFeatureCollection();
                    applyLayers(currentVenueData.getSelectedFloor(), venueLayers, venueFeatures);
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("io.pellatro.map", "Error retrieving venue content : " + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
            }
        };

        dataSource.getVenueContent(venueId, universeId, floorNumber, false, true, venueContentCallback);
    }

    /**
     * Called from the metadata success callback on the thread that callback runs on; it is not
     * posted to the main looper.
     */
    interface VenueCallback {
        void onVenueReady(MapState state);
    }

    private interface ValueCallback<T> {
        void onResult(T value);
    }

    /**
     * Adapts the loader's callback to the private ValueCallback so initialize can take a lambda.
     */
    private void loadConfiguration(MapOptions mapOptions, PellatroApi pellatroApi, ValueCallback<MapConfigLoader> callback) {
        MapConfigLoader.load(mapOptions, pellatroApi, this.context, callback::onResult);
    }

    // Applies pending preferences to a venue state
    private MapState applyVenuePreferences(MapState state) {
        // The order of the steps sets the priority. The global preferred universe is tried first,
        // then a per-venue universe overrides it and is removed whether or not it was accepted.
        // Language works the same way, but the per-venue entry stays. The preferred floor is
        // cleared only if accepted, and then, when following the user with a known floor, the
        // user's floor wins. For example, with preferred floor 2 and the user on 0, the state ends
        // on 0. The cached state object itself is changed and returned.
        if (preferredUniverse != null) {
            if (state.setUniverse(preferredUniverse)) {
                preferredUniverse = null;
            }
        }

        // Give priority to preferred universe for this venue
        if (universesByVenue.containsKey(state.getVenue().getId())) {
            Universe universe = universesByVenue.get(state.getVenue().getId());
            state.setUniverse(universe);
            universesByVenue.remove(state.getVenue().getId());
        }

        if (preferredLanguage != null) {
            state.setLanguage(preferredLanguage);
        }

        // Give priority to languageForVenue
        if (languagesByVenue.containsKey(state.getVenue().getId())) {
            state.setLanguage(languagesByVenue.get(state.getVenue().getId()));
        }

        if (preferredFloor != null) {
            if (state.setFloor(preferredFloor)) {
                preferredFloor = null;
            }
        }

        if (followUserMode != FollowUserMode.NONE && userLocation != null) {
            if (userLocation.getFloor() != null) {
                state.setFloor(userLocation.getFloor());
            }
        }
        return state;
    }

    /**
     * Built once per venue and cached. The external ids are every organization>>venue pair:
     * organizations [o1, o2] and venue ids [v1] give o1>>v1 and o2>>v1. The list is empty when
     * either side is null. Later metadata changes reach the state through updateVenueMetadata, not
     * here.
     */
    private MapState getOrCreateVenueData(VenueMetadataResponse venueMetadata) {
        MapState state = venueDataById.get(venueMetadata.getVenue().getId());
        if (state == null) {
            List<String> externalIdList = new ArrayList<>();
            List<String> organizationExternalIds = venueMetadata.getOrganizationExternalIds();
            List<String> externalIds = venueMetadata.getVenue().getExternalIds();
            if (organizationExternalIds != null && externalIds != null) {
                for (String organizationExternalId : organizationExternalIds) {
                    for (String externalId : externalIds) {
                        externalIdList.add(organizationExternalId + ">>" + externalId);
                    }
                }
            }
            state = new MapState(venueMetadata.getVenue(), venueMetadata.getAccessibleUniverses(), venueMetadata.getFloorsByUniverseId(), venueMetadata.getStyleSheets(), venueMetadata.getModesByUniverseId(), externalIdList);
            venueDataById.put(venueMetadata.getVenue().getId(), state);
        }
        return state;
    }

    /**
     * Icons are registered on the main looper, while the state is built and handed on from the
     * callback thread. A failure is only logged, so the callback never fires and pendingVenueId
     * stays set.
     */
    private void fetchVenueMetadata(String venueId, VenueCallback callback) {
        GeoJsonApiCallback<VenueMetadataResponse> venueMetadataCallback = new GeoJsonApiCallback<VenueMetadataResponse>() {
            @Override
            public void onSuccess(VenueMetadataResponse venueMetadataResponse) {
                new Handler(Looper.getMainLooper()).post(() -> pellatroView.addIcons(venueMetadataResponse.getPellatroIcons()));
                MapState state = getOrCreateVenueData(venueMetadataResponse);
                callback.onVenueReady(state);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("io.pellatro.map", "Error retrieving venue metadata :" + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
            }
        };

        dataSource.getVenueMetadata(venueId, true, false, venueMetadataCallback);
    }

    private MapState getVenueData(String venueId) {
        return venueDataById.get(venueId);
    }

    // Loads (or reuses) the venue state and enters the venue
    private void loadVenueById(String venueId) {
        // The pending id is recorded before anything else, so a slower response for an earlier
        // venue is dropped by switchToVenue. The will-enter notice is posted to the main looper
        // while the content request starts at once, and a cached state still gets the preferences
        // applied again.
        pendingVenueId = venueId;
        MapState state = getVenueData(venueId);
        if (state == null) {
            fetchVenueMetadata(venueId, newState -> {
                new Handler(Looper.getMainLooper()).post(() -> notifyVenueWillEnter(newState.getVenue()));
                switchToVenue(applyVenuePreferences(newState));
            });
        } else {
            new Handler(Looper.getMainLooper()).post(() -> notifyVenueWillEnter(state.getVenue()));
            switchToVenue(applyVenuePreferences(state));
        }
    }

    /**
     * Listeners are told only about changes in count while the state is current. A universe or
     * floor list of the same size but different content updates the state silently. The floor map
     * must contain the current universe's id. The direction-mode notice goes out for any state,
     * current or not.
     */
    private void updateVenueMetadata(MapState state, VenueMetadataResponse response) {
        addIcons(response.getPellatroIcons());
        if (currentVenueData == state) {
            if (state.getUniverses().size() != response.getAccessibleUniverses().size()) {
                notifyUniversesChange(response.getAccessibleUniverses());
            }

            if (response.getFloorsByUniverseId().get(currentVenueData.getUniverse().getId()).size() != currentVenueData.getFloors().size()) {
                setFloors(response.getFloorsByUniverseId().get(currentVenueData.getUniverse().getId()));
            }

        }
        state.setUniverses(response.getAccessibleUniverses());
        state.setFloors(response.getFloorsByUniverseId());
        state.setDirectionModes(response.getModesByUniverseId());
        notifyDirectionModesChange(state.getDirectionModes());
    }

    // Venue deactivation (stop)
    private void stopVenueRefresh() {
        // Does nothing outside a venue. The timer is cancelled before the venue is cleared so no
        // tick fires against a cleared state.
        if (currentVenueData == null) return;
        if (refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshRunnable = null;
        }
        clearCurrentVenue();
    }

    // Venue refresh timer
    private void startVenueRefresh(final Venue venue) {
        // Any earlier task is cancelled first, so only one refresh chain runs. The task re-posts
        // itself after each run, using postDelayed, which counts the interval in milliseconds.
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshRunnable = null;
        }

        this.refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshVenueMetadata(venue);
                refreshHandler.postDelayed(this, configuration.getRefreshInterval());
            }
        };
        refreshHandler.postDelayed(refreshRunnable, configuration.getRefreshInterval());
        // One refresh also runs right away, besides the first delayed tick.
        refreshVenueMetadata(venue);
    }

    // A null id leaves the current venue
    private void updateVenue(final String venueId) {
        // Any non-null id goes through loadVenueById, which does not compare it with the venue
        // already entered.
        if (venueId == null) {
            if (currentVenueData != null) {
                stopVenueRefresh();
            }
            return;
        }

        loadVenueById(venueId);
    }

    /*
    ==========================================================================
    ==                              Markers                                 ==
    ==========================================================================
     */

    public Feature createFeature(Marker marker) {
        // _id holds the marker uuid, which removeMarkerFeature and onMarkerClicked match on, and
        // floor drives floor filtering. Offsets are written only for two-element arrays. The icon
        // scale is converted from dp to pixels, defaulting to 0.3 dp: at density 2 that is 0.6.
        Feature feature = Feature.fromGeometry(Point.fromLngLat(marker.getLatLngFloor().getLongitude(), marker.getLatLngFloor().getLatitude()));
        feature.addStringProperty("_id", marker.getUuid());
        feature.addNumberProperty("floor", marker.getLatLngFloor().getFloor());
        feature.addStringProperty("title_", marker.getMarkerOptions().getTitle());
        feature.addStringProperty("marker-title-color", marker.getMarkerOptions().getTitleColor());
        feature.addStringProperty("marker-anchor", marker.getMarkerOptions().getTitleAnchor());

        Float[] markerOffset = marker.getMarkerOptions().getTitleOffset();
        if (markerOffset != null && markerOffset.length == 2) {
            JsonArray jsonArray = new JsonArray();
            jsonArray.add(markerOffset[0]);
            jsonArray.add(markerOffset[1]);
            feature.addProperty("marker-offset", jsonArray);
        }
        Float[] iconOffset = marker.getMarkerOptions().getIconOffset();
        if (iconOffset != null && iconOffset.length == 2) {
            JsonArray jsonArray = new JsonArray();
            jsonArray.add(iconOffset[0]);
            jsonArray.add(iconOffset[1]);
            feature.addProperty("marker-icon-offset", jsonArray);
        }
        feature.addNumberProperty("marker-font-size", marker.getMarkerOptions().getTitleFontSize());
        feature.addStringProperty("marker-icon-name", marker.getMarkerOptions().getIconName());

        Float iconSize = marker.getMarkerOptions().getIconScale();
        float defaultScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.3f, context.getResources().getDisplayMetrics());
        feature.addNumberProperty("marker-icon-scale", iconSize != null ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconSize, context.getResources().getDisplayMetrics()) : defaultScale);
        feature.addStringProperty("marker-icon-anchor", marker.getMarkerOptions().getIconAnchor());
        return feature;
    }

    /**
     * Adding the same marker twice makes two features but one map entry; removeMarkerFeature later
     * drops every feature with that uuid.
     */
    private void addMarkerFeature(Marker marker) {
        markersById.put(marker.getUuid(), marker);
        Feature feature = createFeature(marker);
        markerFeatures.add(feature);
    }

    /**
     * An iterator is used so features can be removed while walking the list.
     */
    private void removeMarkerFeature(Marker marker) {
        Iterator<Feature> iterator = markerFeatures.iterator();
        while (iterator.hasNext()) {
            Feature feature = iterator.next();
            String id = feature.getStringProperty("_id");
            if (id != null && id.equals(marker.getUuid())) {
                iterator.remove();
            }
        }
        markersById.remove(marker.getUuid());
    }

    // Direction marker creation
    private Marker addMarkerInternal(LatLngFloor latLngFloor, MarkerOptions markerOptions) {
        // Direction markers go into directionFeatures and markers but not markersById, so
        // onMarkerClicked handles them in its direction branch. Nothing is redrawn here;
        // applyDirection calls refreshFeatures afterwards.
        Marker marker = Marker.createMarker(latLngFloor, markerOptions);
        Feature feature = createFeature(marker);
        directionFeatures.add(feature);

        markers.add(marker);
        return marker;
    }

    /**
     * The FloorMarker holds the floor that onMarkerClicked switches to when the marker is tapped.
     */
    private Marker addMarkerForFloor(LatLngFloor latLngFloor, MarkerOptions markerOptions, Double floor) {
        FloorMarker marker = FloorMarker.create(latLngFloor, markerOptions, floor);
        Feature feature = createFeature(marker);
        directionFeatures.add(feature);

        markers.add(marker);
        return marker;
    }

    /**
     * The bitmap is registered under the uuid first, so the marker can name it as its icon. The
     * marker sits on the route's own floor, while floor is the destination used on tap.
     */
    private void addConnectorMarker(LatLngFloor latLngFloor, String uuid, Bitmap icon, Double floor) {
        pellatroView.addIconImage(uuid, icon);
        addMarkerForFloor(latLngFloor, new MarkerOptions.Builder()
                .iconName(uuid)
                .iconAnchor("bottom-left")
                .iconOffset(PellatroConstants.DIRECTION_CONNECTOR_MARKER_ICON_OFFSET)
                .build(), floor);
    }

    /*
    ==========================================================================
    ==                        Event notification                            ==
    ==========================================================================
     */

    // Venue enter/exit
    private void notifyVenueEnter(final Venue venue) {
        // Listeners run on the calling thread, and a venue view start is logged to telemetry after
        // them; notifyVenueExit logs the matching end.
        for (PellatroMap.OnVenueEnterListener listener : venueEnterListeners) {
            listener.onVenueEnter(venue);
        }
        Telemetry.getInstance().logEvent(new EventVenueViewStart(venue.getId()));
    }

    private void notifyVenueEnterError(final Venue venue, Throwable throwable) {
        for (PellatroMap.OnVenueEnterListener listener : venueEnterListeners) {
            listener.onVenueEnterError(venue, throwable);
        }
    }

    private void notifyVenueWillEnter(Venue venue) {
        for (PellatroMap.OnVenueEnterListener listener : venueEnterListeners) {
            listener.onVenueWillEnter(venue);
        }
    }

    private void notifyVenueExit(final Venue venue) {
        for (PellatroMap.OnVenueExitListener listener : venueExitListeners) {
            listener.onVenueExit(venue);
        }
        Telemetry.getInstance().logEvent(new EventVenueViewEnd(venue.getId()));
    }

    // Universe changes
    private void notifyUniversesChange(List<Universe> universes) {
        // Universe notices share one listener list, each call reaching a different callback
        // method.
        for (PellatroMap.OnUniverseChangeListener listener : universeChangeListeners) {
            listener.onUniversesChange(universes);
        }
    }

    private void notifyUniverseChange(Universe universe) {
        for (PellatroMap.OnUniverseChangeListener listener : universeChangeListeners) {
            listener.onUniverseChange(universe);
        }
    }

    private void notifyUniverseChangeError(Universe universe, Throwable throwable) {
        for (PellatroMap.OnUniverseChangeListener listener : universeChangeListeners) {
            listener.onUniverseChangeError(universe, throwable);
        }
    }

    private void notifyUniverseWillChange(Universe universe) {
        for (PellatroMap.OnUniverseChangeListener listener : universeChangeListeners) {
            listener.onUniverseWillChange(universe);
        }
    }

    // Direction mode changes
    private void notifyDirectionModesChange(List<DirectionMode> modes) {
        for (OnDirectionModesChangeListener listener : directionModesChangeListeners) {
            listener.onDirectionModesChange(modes);
        }
    }


    // Floor changes
    private void notifyFloorWillChange(Floor floor) {
        for (PellatroMap.OnFloorChangeListener listener : floorChangeListeners) {
            listener.onFloorWillChange(floor);
        }
    }

    private void notifyFloorChange(Floor floor) {
        for (PellatroMap.OnFloorChangeListener listener : floorChangeListeners) {
            listener.onFloorChange(floor);
        }
    }

    private void notifyFloorChangeError(Floor floor, Throwable throwable) {
        for (PellatroMap.OnFloorChangeListener listener : floorChangeListeners) {
            listener.onFloorChangeError(floor, throwable);
        }
    }

    private void setFloors(List<Floor> floors) {
        // getFloors returns this same list, so listeners and getFloors see the same value.
        this.floors = floors;
        for (OnFloorsChangeListener listener : floorsChangeListeners) {
            listener.onFloorsChange(floors);
        }
    }

    // Language change
    private void notifyLanguagesChange(List<String> languages) {
        for (PellatroMap.OnLanguagesChangeListener listener : languagesChangeListeners) {
            listener.onLanguagesChange(languages);
        }
    }

    private void notifyLanguageChange(String language) {
        for (PellatroMap.OnLanguageChangeListener listener : languageChangeListeners) {
            listener.onLanguageChange(language);
        }
    }

    // Map ready callback
    private void notifyMapReady(List<PellatroView.OnPellatroReadyCallback> callbacks) {
        // Drained on the main looper through an iterator, so each queued callback runs once and is
        // removed; null entries are skipped but still removed.
        new Handler(Looper.getMainLooper()).post(() -> {
            Iterator<PellatroView.OnPellatroReadyCallback> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                PellatroView.OnPellatroReadyCallback callback = iterator.next();
                if (callback != null) {
                    callback.onPellatroReady(this);
                }
                iterator.remove();
            }
        });
    }

    // Calls back now if the map is ready, else queues the callback
    void whenReady(PellatroView.OnPellatroReadyCallback callback) {
        // When ready, the callback runs synchronously on the calling thread; otherwise it waits
        // for notifyMapReady.
        if (mapReady) {
            callback.onPellatroReady(this);
        } else {
            readyCallbacks.add(callback);
        }
    }

    /**
     * The order per floor change: markers and selection are filtered, the location style is
     * updated, routes and navigation polygons are redrawn for the new floor, then listeners are
     * told. refreshFeatures and the location style read the state's floor, the rest use newFloor.
     */
    private void applyFloorChange(Floor newFloor) {
        refreshFeatures();
        updateLocationView(userLocation, (getFloor() != null ? getFloor().getNumber() : null));
        filterRoutesByFloor(direction, directionOptions, newFloor != null ? newFloor.getNumber() : null);
        showNavigationRoute(navigation, newFloor != null ? newFloor.getNumber() : null);
        notifyFloorChange(newFloor);
    }

    /*
    ==========================================================================
    ==                         Floor and routing                            ==
    ==========================================================================
     */

    private void setFloorInternal(Double floor, boolean stopFollowingUser) {
        // The same floor returns early, before the follow-mode step, so stopFollowingUser has no
        // effect then. An accepted floor triggers will-change now and the change after the content
        // arrives; for example, going from floor 1 to 3 gives onFloorWillChange(3), a fetch, then
        // onFloorChange(3). A rejected floor reports an error with a placeholder Floor. Outside a
        // venue, the floor is stored for the next venue.
        if (currentVenueData != null) {
            Floor oldFloor = currentVenueData.getSelectedFloor();
            if (Floor.areSameFloor(oldFloor, floor)) {
                return;
            }
            if (currentVenueData.setFloor(floor)) {
                notifyFloorWillChange(currentVenueData.getSelectedFloor());
                applyVenueWithFloor(currentVenueData);
            } else {
                notifyFloorChangeError(new Floor(floor, "Floor Error"), new Throwable("Floor is not valid"));
            }
        } else {
            preferredFloor = floor;
        }
        // Follow mode is reset even when the floor was rejected or stored for later.
        // setFollowUserMode itself does nothing until a location exists.
        if (stopFollowingUser) {
            setFollowUserMode(FollowUserMode.NONE);
        }
    }

    // Floor change
    private void applyVenueWithFloor(MapState state) {
        // Content fetch for a floor change on the same universe. On failure listeners get the
        // error, the floor is cleared and the map is drawn empty.
        String venueId = state.getVenue().getId();
        String universeId = state.getUniverse().getId();
        Double floorNumber = state.getSelectedFloor().getNumber();

        GeoJsonApiCallback<VenueContentResponse> venueContentCallback = new GeoJsonApiCallback<VenueContentResponse>() {
            @Override
            public void onSuccess(VenueContentResponse venueContentResponse) {
                if (venueContentResponse == null) return;
                new Handler(Looper.getMainLooper()).post(() -> {
                    currentVenueData = state;
                    venueLayers = new ArrayList<>();
                    for (Layer layer : venueContentResponse.getLayers()) {
                        if (layer.getType().equals("GeoJSON")) {
                            layer.setStyleSheet(currentVenueData.getStyleSheet(layer.getStyleSheetId()));
                        }
                        venueLayers.add(layer);
                    }
                    venueFeatures = venueContentResponse.getFeatureCollection();
                    applyLayers(currentVenueData.getSelectedFloor(), venueLayers, venueFeatures);
                    notifyFloorChange(state.getSelectedFloor());
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("io.pellatro.map", "Error retrieving venue content : " + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
                new Handler(Looper.getMainLooper()).post(() -> {
                    notifyFloorChangeError(state.getSelectedFloor(), throwable != null ? throwable : new Throwable("Unresolved error"));
                    state.setFloor((Double) null);
                    applyLayers(new ArrayList<>(), FeatureCollection.fromFeatures(new ArrayList<>()));
                });

            }
        };

        dataSource.getVenueContent(venueId, universeId, floorNumber, true, false, venueContentCallback);
    }

    // Direction display
    private void applyDirection(Direction dir, DirectionOptions options, boolean calledFromNavigation) {
        // A new direction replaces the old one and its markers. If the caller sets a direction
        // while navigating, the navigation stops with notification. The first route must have a
        // path with at least one point, because that point is read as the start.
        if (direction != null) {
            removeDirection();
            // If someone set a new direction and navigation is active, stop navigation
            if (!calledFromNavigation && navigation != null) {
                stopNavigationInternal(true);
            }
        }

        direction = dir;
        directionOptions = options;
        List<Route> routes = dir.getRoutes();
        Route firstRoute = routes.get(0);
        Double startRouteFloor = firstRoute.getFloor();
        LatLngFloor center = new LatLngFloor(firstRoute.getPath().get(0), startRouteFloor);
        boolean mustCenterOnFloorChange = false;
        // With centerOnStart, the camera moves to the start at zoom 18 with duration 500, and the
        // floor switches to the start floor if needed; that switch later filters the routes
        // through applyFloorChange.
        if (options.isCenterOnStart()) {
            pellatroView.moveCamera(center, 18.0, 500);
            if (!Floor.areSameFloor(startRouteFloor, getFloor())) {
                setFloorInternal(startRouteFloor, true);
            } else {
                mustCenterOnFloorChange = true;
            }
        } else {
            mustCenterOnFloorChange = true;
        }
        // The end marker sits on the last point of the last route, on that route's floor.
        if (options.getEndMarkerOptions() != null) {
            Route lastRoute = dir.getRoutes().get(dir.getRoutes().size() - 1);
            LatLng lastCoordinate = lastRoute.getPath().get(lastRoute.getPath().size() - 1);
            LatLngFloor destinationPoint = new LatLngFloor(lastCoordinate, lastRoute.getFloor());
            addMarkerInternal(destinationPoint, options.getEndMarkerOptions());
        }
        if (options.getStartMarkerOptions() != null) {
            addMarkerInternal(center, options.getStartMarkerOptions());
        }
        // Connectors are added before the refresh, so all direction markers are drawn in one pass.
        addRouteFeatures(dir);
        refreshFeatures();
        Double newVenueFloor = (getFloor() != null ? getFloor().getNumber() : null);

        // Routes are filtered here only when the start route has no floor, or when the start floor
        // is shown and no floor switch was asked for; otherwise the floor-change path draws them.
        if (startRouteFloor == null || (Floor.areSameFloor(startRouteFloor, getFloor()) && mustCenterOnFloorChange)) {
            filterRoutesByFloor(dir, options, newVenueFloor);
        }
    }

    /**
     * One connector check per route; addFloorConnector decides whether each one needs a marker.
     */
    private void addRouteFeatures(Direction dir) {
        for (Route route : dir.getRoutes()) {
            addFloorConnector(route);
        }
    }

    // Floor connector markers for multi-floor routes
    private void addFloorConnector(Route route) {
        // A marker is added only where a route leaves for another floor and is not the final
        // segment. The uuid combines destination floor, direction and connector type, so equal
        // connectors share one image name: going from 0 to 2.0 up via type X gives
        // "true-2.0-true-X". It needs the configuration loaded for mainColor.
        if (route.getToFloor() != null
                && !route.getToFloor().equals(route.getFloor())
                && !route.getEnd()
                && route.getToFloor() != null
                && route.getFloor() != null) {
            LatLngFloor connector = new LatLngFloor(route.getPath().get(route.getPath().size() - 1), route.getFloor());
            // true when the destination floor is higher; it picks the up or down form of the label
            // icon.
            boolean leftGoUp = route.getFloor() < route.getToFloor();
            String uuid = "true-" + route.getToFloor() + "-" + leftGoUp + "-" + route.getConnectorTypeTo();
            // Without toFloorDetails, the label is the rounded number of the destination floor.
            String floorLabel = route.getToFloorDetails() != null ? route.getToFloorDetails().getTranslation(getLanguage()).getTitle() : String.valueOf(Math.round(route.getToFloor()));
            Bitmap connectorIcon = LabelBitmapFactory.renderLabel(context, true, floorLabel, leftGoUp, route.getConnectorTypeTo(), config.mainColor);
            addConnectorMarker(connector, uuid, connectorIcon, route.getToFloor());
        }
    }

    private void filterRoutesByFloor(Direction direction, DirectionOptions options, Double floor) {
        // Does nothing when no direction is set, so a floor change without a direction leaves
        // routes untouched.
        if (direction == null) return;
        showRoutesOnFloor(direction, options, floor);
    }

    /**
     * A route with no floor shows on every floor. For example, routes on floors 0, none and 1 with
     * floor 1 shown give the second and third.
     */
    private void showRoutesOnFloor(Direction direction, DirectionOptions options, Double floor) {
        List<Route> routesToShow = new ArrayList<>();
        for (Route route : direction.getRoutes()) {
            if (route.getFloor() == null || route.getFloor().equals(floor)) {
                routesToShow.add(route);
            }
        }
        showRoutes(routesToShow, options);
    }

    private void showRoutes(List<Route> routes, DirectionOptions options) {
        pellatroView.showRoutes(routes, options);
    }

    // Navigation route rendering for the given floor
    private void showNavigationRoute(NavigationState nav, Double floorNumber) {
        // Shows the navigation polygon of each route on the given floor, plus those of routes with
        // no floor; nothing happens without a navigation.
        if (nav == null) {
            return;
        }
        List polygonsToShow = new ArrayList<>();
        for (Route key : nav.routeLines.keySet()) {
            if (key.getFloor() != null && !key.getFloor().equals(floorNumber)) {
                continue;
            }
            polygonsToShow.add(nav.routeLines.get(key));
        }
        pellatroView.drawPolygons(polygonsToShow);
    }

    /**
     * Provider errors are ignored; the last location stays as it was.
     */
    @Override
    public void onProviderError(Error error) {

    }

    /*
    ==========================================================================
    ==                              Telemetry                               ==
    ==========================================================================
     */

    void notifyVenueViewStart() {
        // These telemetry calls do nothing outside a venue and name the entered venue's id.
        if (this.getVenue() == null) return;
        Telemetry.getInstance().logEvent(new EventVenueViewStart(this.getVenue().getId()));
    }

    void notifyVenueViewEnd() {
        if (this.getVenue() == null) return;
        Telemetry.getInstance().logEvent(new EventVenueViewEnd(this.getVenue().getId()));
    }

    void pushTelemetry() {
        // Sends the telemetry events collected so far.
        Telemetry.getInstance().pushEvents();
    }

    /*
    ==========================================================================
    ==         Place Actions (PellatroMap implementation)                     ==
    ==========================================================================
     */

    @Override
    public void selectPlace(final PlacePreview placePreview) {
        // The place must be among the entered venue's features, with the polygon form preferred.
        // If it is not found, the previous selection stays. Otherwise the selection is replaced by
        // the geometry and a center point, both tagged with the preview's floor.
        Feature venueFeature = findFeatureById(placePreview.getId());
        if (venueFeature == null) {
            return;
        }
        Feature feature;
        feature = Feature.fromGeometry(venueFeature.geometry());
        feature.addStringProperty("title_", placePreview.getTitle());
        feature.addStringProperty("_id", placePreview.getId());
        feature.addStringProperty("marker-icon-name", "pellatro_default_marker_icon");
        feature.addNumberProperty("floor", placePreview.getDefaultCenter().getFloor());

        Feature center = Feature.fromGeometry(Point.fromLngLat(placePreview.getDefaultCenter().getLongitude(), placePreview.getDefaultCenter().getLatitude()));
        center.addStringProperty("title_", placePreview.getTitle());
        center.addStringProperty("_id", placePreview.getId());
        center.addStringProperty("marker-icon-name", "pellatro_default_marker_icon");
        center.addNumberProperty("floor", placePreview.getDefaultCenter().getFloor());
        selectedFeatures.clear();
        selectedFeatures.add(feature);
        selectedFeatures.add(center);
        refreshFeatures();
    }

    /**
     * Here the geometry comes from the details, with the title in the preferred language. The
     * floor is added only when known, so a place without floor stays selected on every floor.
     */
    @Override
    public void selectPlace(final PlaceDetails placeDetails) {
        Feature feature;
        feature = Feature.fromGeometry(placeDetails.getGeometry());
        feature.addStringProperty("title_", placeDetails.getTranslation(preferredLanguage).getTitle());
        feature.addStringProperty("_id", placeDetails.getId());
        feature.addStringProperty("marker-icon-name", "pellatro_default_marker_icon");
        if (placeDetails.getFloor() != null) {
            feature.addNumberProperty("floor", placeDetails.getFloor().getNumber());
        }

        Feature markerFeature = Feature.fromGeometry(
                Point.fromLngLat(placeDetails.getMarker().getLongitude(), placeDetails.getMarker().getLatitude())
        );
        markerFeature.addStringProperty("title_", placeDetails.getTranslation(preferredLanguage).getTitle());
        markerFeature.addStringProperty("_id", placeDetails.getId());
        markerFeature.addStringProperty("marker-icon-name", "pellatro_default_marker_icon");
        if (placeDetails.getFloor() != null) {
            markerFeature.addNumberProperty("floor", placeDetails.getFloor().getNumber());
        }
        selectedFeatures.clear();
        selectedFeatures.add(feature);
        selectedFeatures.add(markerFeature);
        refreshFeatures();
    }

    /**
     * The Place variant always tags a floor, taking the title from the preferred-language
     * translation.
     */
    @Override
    public void selectPlace(final Place place) {
        Feature feature;
        feature = Feature.fromGeometry(place.getGeometry());
        feature.addStringProperty("title_", place.getTranslation(preferredLanguage).getTitle());
        feature.addStringProperty("_id", place.getId());
        feature.addStringProperty("marker-icon-name", "pellatro_default_marker_icon");
        feature.addNumberProperty("floor", place.getFloor());

        Feature markerFeature = Feature.fromGeometry(
                Point.fromLngLat(place.getMarkerCoordinate().getLongitude(), place.getMarkerCoordinate().getLatitude())
        );
        markerFeature.addStringProperty("title_", place.getTranslation(preferredLanguage).getTitle());
        markerFeature.addStringProperty("_id", place.getId());
        markerFeature.addStringProperty("marker-icon-name", "pellatro_default_marker_icon");
        markerFeature.addNumberProperty("floor", place.getFloor());
        selectedFeatures.clear();
        selectedFeatures.add(feature);
        selectedFeatures.add(markerFeature);
        refreshFeatures();
    }

    @Override
    public void unselectPlace() {
        // Clearing the list and redrawing removes both selection features from the map.
        selectedFeatures.clear();
        refreshFeatures();
    }

    private void addIcons(List<PellatroIcon> icons) {
        pellatroView.addIcons(icons);
    }

    /**
     * Every venue feature gets is-hidden true exactly when its id is a key of the flag map, then
     * the whole collection is pushed. The collection must not be null, because its features are
     * read directly.
     */
    private void applyHiddenFlags(FeatureCollection featureCollection, Map<String, Boolean> venueHiddenFlags) {
        if (featureCollection.features() == null) return;
        for (int i = 0; i < featureCollection.features().size(); i++) {
            Feature feature = featureCollection.features().get(i);
            String venueId = feature.getStringProperty("_id");
            feature.addBooleanProperty("is-hidden", venueHiddenFlags.containsKey(venueId));
        }
        pellatroView.updateFeatureCollection(featureCollection);
    }

    /*
    ========================================================================
    ==            Actions (PellatroMap implementation)                      ==
    ========================================================================
     */

    @Override
    public MapOptions getMapOptions() {
        return this.mapOptions;
    }

    @Override
    public MapboxMap getMapboxMap() {
        return pellatroView.mapboxMap;
    }

    @Override
    public MapView getMapboxMapView() {
        return pellatroView.mapView;
    }

    @Override
    public PellatroApi getPellatroApi() {
        return this.pellatroApi;
    }

    @Override
    public PellatroConfiguration getPellatroConfiguration() {
        return this.configuration;
    }

    /**
     * When access is granted, the data is refreshed without clearing the cache. The callback
     * succeeds only after that refresh does, and either failure is passed through.
     */
    @Override
    public void grantAccess(String key, final ApiCallback<Boolean> callback) {
        this.pellatroApi.getAccess(key, new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                refresh(false, new OnRefreshListener() {
                    @Override
                    public void refreshFailure(Throwable throwable) {
                        callback.onFailure(throwable);
                    }

                    @Override
                    public void refreshSuccess() {
                        callback.onSuccess(true);
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    // Location/follow controls
    @Override
    public Float getUserHeading() {
        // Returns null when the map or its compass engine is not available.
        if (pellatroView.mapboxMap != null && pellatroView.mapboxMap.getLocationComponent().getCompassEngine() != null) {
            return pellatroView.mapboxMap.getLocationComponent().getCompassEngine().getLastHeading();
        }
        return null;
    }

    @Override
    public PellatroIndoorLocation getUserLocation() {
        return this.userLocation;
    }

    /**
     * Registers this object as the provider's listener and applies the view's location style.
     */
    @Override
    public void setIndoorLocationProvider(IndoorLocationProvider indoorLocationProvider) {
        this.indoorLocationProvider = indoorLocationProvider;
        this.indoorLocationProvider.addListener(this);
        pellatroView.setLocationStyle();
    }

    /**
     * Variant that activates the location component with the two given options and icon scale
     * before listening.
     */
    @Override
    public void setIndoorLocationProvider(IndoorLocationProvider indoorLocationProvider, LocationComponentOptions locationComponentOptions, LocationComponentOptions locationComponentOptions1, boolean smallIconScale) {
        this.indoorLocationProvider = indoorLocationProvider;
        this.pellatroView.activateLocationComponent(locationComponentOptions, locationComponentOptions1, smallIconScale);
        this.indoorLocationProvider.addListener(this);
    }

    /**
     * A provider must have been set, because its listener is removed without a null check.
     */
    @Override
    public void removeIndoorLocationProvider() {
        this.indoorLocationProvider.removeListener(this);
        this.indoorLocationProvider = null;
        this.pellatroView.stopLocationUpdates();
    }

    /**
     * Ignored, including its listener notices, until a location exists. Both follow modes switch
     * to the user's floor when it is known and differs, passing false so the switch does not reset
     * follow mode. Listeners are told even when the mode did not change.
     */
    @Override
    public void setFollowUserMode(FollowUserMode followUserMode) {
        if (this.userLocation == null) return;
        this.followUserMode = followUserMode;
        switch (followUserMode) {
            case NONE:
                pellatroView.disableCameraTracking();
                break;
            case FOLLOW_USER:
                pellatroView.enableGpsTracking();
                if (!Floor.areSameFloor(userLocation.getFloor(), getFloor()) && userLocation.getFloor() != null) {
                    setFloorInternal(userLocation.getFloor(), false);
                }
                break;
            case FOLLOW_USER_AND_HEADING:
                pellatroView.enableCompassTracking();
                if (!Floor.areSameFloor(userLocation.getFloor(), getFloor()) && userLocation.getFloor() != null) {
                    setFloorInternal(userLocation.getFloor(), false);
                }
                break;
        }
        for (PellatroMap.OnFollowUserModeChangeListener listener : followModeListeners) {
            listener.onFollowUserModeChange(followUserMode);
        }
    }

    @Override
    public void addImageToMap(String name, Bitmap image) {
        pellatroView.addIconImage(name, image);
    }

    /**
     * Changes the venue-level labels and reapplies the hidden flags. The entered venue's places
     * keep their language until setLanguageForVenue; later venue states pick this one up in
     * applyVenuePreferences.
     */
    @Override
    public void setPreferredLanguage(String language) {
        preferredLanguage = language;
        pellatroView.setVenuesLanguage(preferredLanguage);
        applyHiddenFlags(venuesFeatures, venueHiddenFlags);
    }

    @Override
    public void setUniverse(Universe universe) {
        // Inside a venue this goes through setUniverseForVenue; outside, the universe waits for
        // the next venue state.
        if (currentVenueData != null) {
            setUniverseForVenue(universe, currentVenueData.getVenue());
        } else {
            preferredUniverse = universe;
        }
    }

    /**
     * For a venue not yet loaded, the request waits in universesByVenue. For the entered venue it
     * is validated: if accepted, listeners get will-change and the content reloads; if not, an
     * error. For another loaded venue it is set silently, whatever the result.
     */
    @Override
    public void setUniverseForVenue(Universe universe, Venue venue) {
        MapState state = getVenueData(venue.getId());
        if (state == null) {
            universesByVenue.put(venue.getId(), universe);
        } else {
            if (state == currentVenueData) {
                if (state.setUniverse(universe)) {
                    notifyUniverseWillChange(universe);
                    applyVenueContent(currentVenueData);
                } else {
                    notifyUniverseChangeError(universe, new Throwable("Universe is not valid"));
                }
            } else {
                state.setUniverse(universe);
            }
        }
    }

    @Override
    public void setFloor(Double floor) {
        // true stops following the user, since an explicit floor choice overrides tracking.
        setFloorInternal(floor, true);
    }

    /**
     * For a venue not yet loaded, the floor becomes the global preference, so it applies to
     * whichever venue is entered next. For another loaded venue it is set on that state silently.
     */
    @Override
    public void setFloorForVenue(Double floor, Venue venue) {
        MapState state = getVenueData(venue.getId());
        if (state == null) {
            preferredFloor = floor;
        } else if (state == currentVenueData) {
            setFloorInternal(floor, true);
        } else {
            state.setFloor(floor);
        }
    }

    // Place style customization
    @Override
    public void setPlaceStyle(Place place, Style style) {
        // null removes the style. Outside a venue nothing is redrawn, but applyLayers reads the
        // styles on the next entry, so they still apply then.
        if (style == null) {
            placeStyles.remove(place.getId());
        } else {
            placeStyles.put(place.getId(), style);
        }
        if (currentVenueData != null) {
            applyLayers(venueLayers, venueFeatures);
        }
    }

    @Override
    public void setPlaceStyle(PlacePreview placePreview, Style style) {
        if (style == null) {
            placeStyles.remove(placePreview.getId());
        } else {
            placeStyles.put(placePreview.getId(), style);
        }
        if (currentVenueData != null) {
            applyLayers(venueLayers, venueFeatures);
        }
    }

    @Override
    public void setPlaceStyle(PlaceDetails placeDetails, Style style) {
        if (style == null) {
            placeStyles.remove(placeDetails.getId());
        } else {
            placeStyles.put(placeDetails.getId(), style);
        }
        if (currentVenueData != null) {
            applyLayers(venueLayers, venueFeatures);
        }
    }

    /**
     * Entries are added to existing styles, not swapped for them. A null value stores a null,
     * which renders like no style.
     */
    @Override
    public void setPlaceStyles(Map<Place, Style> styles) {
        for (Place place : styles.keySet()) {
            placeStyles.put(place.getId(), styles.get(place));
        }
        if (currentVenueData != null) {
            applyLayers(venueLayers, venueFeatures);
        }
    }

    @Override
    public void setPlaceStylesWithId(Map<String, Style> styles) {
        for (String id : styles.keySet()) {
            placeStyles.put(id, styles.get(id));
        }
        if (currentVenueData != null) {
            applyLayers(venueLayers, venueFeatures);
        }
    }

    @Override
    public void removePlaceStyles() {
        // Clears every style; inside a venue the layers are redrawn so the overrides disappear.
        placeStyles.clear();
        if (currentVenueData != null) {
            applyLayers(venueLayers, venueFeatures);
        }
    }

    // Markers
    @Override
    public void addMarkers(List<Marker> markers) {
        // All markers are added before a single redraw.
        for (Marker marker : markers) {
            addMarkerFeature(marker);
        }
        refreshFeatures();
    }

    @Override
    public Marker addMarker(LatLngFloor latLngFloor) {
        // Falls back to the SDK's default marker icon name.
        return addMarker(latLngFloor, "pellatro_default_marker_icon");
    }

    @Override
    public Marker addMarker(LatLngFloor latLngFloor, String iconName) {
        Marker marker = Marker.createMarker(latLngFloor, new MarkerOptions.Builder().iconName(iconName).build());
        addMarker(marker);
        return marker;
    }

    @Override
    public Marker addMarker(PlacePreview placePreview) {
        return addMarker(placePreview, "pellatro_default_marker_icon");
    }

    @Override
    public Marker addMarker(PlacePreview placePreview, String iconName) {
        Marker marker = Marker.createMarkerWithPlacePreview(placePreview, new MarkerOptions.Builder().iconName(iconName).build());
        addMarker(marker);
        return marker;
    }

    @Override
    public Marker addMarker(Place place) {
        return addMarker(place, "pellatro_default_marker_icon");
    }

    @Override
    public Marker addMarker(Place place, String iconName) {
        // The PlacePreview attached to the marker takes its title from the preferred language at
        // the moment of the call.
        Marker marker = Marker.createMarkerWithPlacePreview(place, new MarkerOptions.Builder().iconName(iconName).build(), new PlacePreview(place, preferredLanguage, pellatroApi));
        addMarker(marker);
        return marker;
    }

    @Override
    public Marker addMarker(PlaceDetails placeDetails) {
        return addMarker(placeDetails, "pellatro_default_marker_icon");
    }

    @Override
    public Marker addMarker(PlaceDetails placeDetails, String iconName) {
        Marker marker = Marker.createMarker(placeDetails, new MarkerOptions.Builder().iconName(iconName).build());
        addMarker(marker);
        return marker;
    }

    @Override
    public void addMarker(Marker marker) {
        addMarkerFeature(marker);
        refreshFeatures();
    }

    // Marker removal
    @Override
    public void removeMarker(Marker marker) {
        removeMarkerFeature(marker);
        refreshFeatures();
    }

    @Override
    public void removeMarkers() {
        // Removes user markers only; direction markers stay until removeDirection.
        markerFeatures.clear();
        markersById.clear();
        refreshFeatures();
    }

    @Override
    public void addMarkers(Placelist placelist, final OnMarkersAdded onMarkersAdded) {
        addMarker(placelist, "pellatro_default_marker_icon", onMarkersAdded);
    }

    /**
     * The places are fetched, then markers are built and drawn on the main looper before being
     * handed to the callback. On failure the callback gets the still-empty list.
     */
    @Override
    public void addMarker(Placelist placelist, String iconName, final OnMarkersAdded onMarkersAdded) {
        final List<Marker> markers = new ArrayList<>();
        pellatroApi.getPlacesForPlacelist(placelist.getId(), new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(final List<Place> places) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (Place place : places) {
                        Marker marker = Marker.createMarkerWithPlacePreview(place, new MarkerOptions.Builder().iconName(iconName).build(), new PlacePreview(place, preferredLanguage, pellatroApi));
                        markers.add(marker);
                    }
                    addMarkers(markers);
                    onMarkersAdded.getMarkersAsync(markers);
                });
            }

            @Override
            public void onFailure(Throwable t) {
                new Handler(Looper.getMainLooper()).post(() -> onMarkersAdded.getMarkersAsync(markers));
            }
        });
    }

    /**
     * A PlacePreview is treated as a visible place, so only its id is promoted.
     */
    @Override
    public void addPromotedPlace(PlacePreview placePreview) {
        promotedPlaceIds.add(placePreview.getId());
        promotedOrder.add(placePreview.getId());
        if (currentVenueData != null) {
            applyFeatures(venueFeatures);
        }
    }

    // Promoted place management
    @Override
    public void addPromotedPlaces(Placelist placelist, final OnPlacesPromoted onPlacesPromoted) {
        // The callback gets the promoted places, or an empty list if the fetch fails, on the main
        // looper in both cases.
        pellatroApi.getPlacesForPlacelist(placelist.getId(), new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(final List<Place> places) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    addPromotedPlaces(places);
                    onPlacesPromoted.getPlacesAsync(places);
                });
            }

            @Override
            public void onFailure(Throwable t) {
                new Handler(Looper.getMainLooper()).post(() -> onPlacesPromoted.getPlacesAsync(new ArrayList<Place>()));
            }
        });
    }

    /**
     * Visible places go by id, hidden ones are kept whole for placeToFeatures; both get the next
     * slot in the order. Inside a venue the features are recomputed at once.
     */
    @Override
    public void addPromotedPlace(Place p) {
        if (p.getVisible()) {
            promotedPlaceIds.add(p.getId());
        } else {
            promotedPlaces.put(p.getId(), p);
        }
        promotedOrder.add(p.getId());
        if (currentVenueData != null) {
            applyFeatures(venueFeatures);
        }
    }

    @Override
    public void addPromotedPlaces(List<Place> places) {
        for (Place p : places) {
            if (p.getVisible()) {
                promotedPlaceIds.add(p.getId());
            } else {
                promotedPlaces.put(p.getId(), p);
            }
            promotedOrder.add(p.getId());
        }
        if (currentVenueData != null) {
            applyFeatures(venueFeatures);
        }
    }

    @Override
    public void removePromotedPlace(PlacePreview placePreview) {
        promotedPlaceIds.remove(placePreview.getId());
        // List.remove drops only the first occurrence, so a place promoted twice keeps one entry
        // in the order.
        promotedOrder.remove(placePreview.getId());
        if (currentVenueData != null) {
            applyFeatures(venueFeatures);
        }
    }

    @Override
    public void removePromotedPlace(Place p) {
        if (p.getVisible()) {
            promotedPlaceIds.remove(p.getId());
        } else {
            promotedPlaces.remove(p.getId());
        }
        promotedOrder.remove(p.getId());
        if (currentVenueData != null) {
            applyFeatures(venueFeatures);
        }
    }

    /**
     * A placelist holds only ids, so each id is taken out of all three collections without knowing
     * whether the place is visible.
     */
    @Override
    public void removePromotedPlaces(Placelist placelist) {
        for (String id : placelist.getPlaceIds()) {
            promotedPlaceIds.remove(id);
            promotedPlaces.remove(id);
            promotedOrder.remove(id);
        }
        if (currentVenueData != null) {
            applyFeatures(venueFeatures);
        }
    }

    @Override
    public void removePromotedPlaces(List<Place> places) {
        for (Place place : places) {
            if (place.getVisible()) {
                promotedPlaceIds.remove(place.getId());
            } else {
                promotedPlaces.remove(place.getId());
            }
            promotedOrder.remove(place.getId());
        }
        if (currentVenueData != null) {
            applyFeatures(venueFeatures);
        }
    }

    @Override
    public void removePromotedPlaces() {
        // Clears all three collections, so the next recompute strips every promotion and drops
        // every built feature.
        promotedPlaceIds.clear();
        promotedPlaces.clear();
        promotedOrder.clear();
        if (currentVenueData != null) {
            applyFeatures(venueFeatures);
        }
    }

    // Refresh path
    @Override
    public void refresh(final boolean clearCache, final OnRefreshListener onRefreshListener) {
        // With clearCache, the entered venue is left and the selector and caches are emptied
        // before the venue list is fetched. The new list is applied on the main looper. When the
        // cache was cleared or holds no venues, success is reported at once, possibly before that
        // update runs. Otherwise each cached venue's metadata is refreshed, and success comes
        // after the last reply, failures included: with three venues and one failure, it comes
        // after the third reply.
        if (clearCache) {
            if (currentVenueData != null) {
                stopVenueRefresh();
            }
            featureCache.clearSelection();
            venuesById.clear();
            venueDataById.clear();
        }
        dataSource.getVenuesGeojson(config.filter, clearCache, true, new GeoJsonApiCallback<VenuesResponse>() {
            @Override
            public void onSuccess(VenuesResponse venuesResponse) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (venuesResponse != null) {
                        venuesFeatures = venuesResponse.getFeatureCollection();
                        pellatroIcons = venuesResponse.getPellatroIcons();
                        addIcons(pellatroIcons);
                        applyHiddenFlags(venuesFeatures, venueHiddenFlags);
                        pellatroView.cameraIdleListener.onCameraIdle();
                    }
                });

                if (clearCache || venueDataById.isEmpty()) {
                    onRefreshListener.refreshSuccess();
                    return;
                }

                final AtomicInteger runningCalls = new AtomicInteger(0);
                final int totalCalls = venueDataById.values().size();

                for (final MapState venueData : venueDataById.values()) {
                    dataSource.getVenueMetadata(venueData.getVenue().getId(), false, true, new GeoJsonApiCallback<VenueMetadataResponse>() {
                        @Override
                        public void onSuccess(VenueMetadataResponse venueMetadataResponse) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (venueMetadataResponse != null) {
                                    updateVenueMetadata(venueData, venueMetadataResponse);
                                }
                                if (runningCalls.incrementAndGet() == totalCalls) {
                                    onRefreshListener.refreshSuccess();
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            Log.e("io.pellatro.map", "Error fetching venue metadat : " + (throwable != null ? throwable.getLocalizedMessage() : "Unresolved error"));
                            if (runningCalls.incrementAndGet() == totalCalls) {
                                onRefreshListener.refreshSuccess();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Only a failed venue-list fetch reaches refreshFailure.
                onRefreshListener.refreshFailure(t);
            }
        });
    }

    @Override
    public void refresh(Venue venue, Universe universe, final OnRefreshListener onRefreshListener) {
        // Acts only when this venue and universe are the ones on display; otherwise nothing
        // happens and the listener is never called.
        if (currentVenueData != null && currentVenueData.getVenue().getId().equals(venue.getId()) && currentVenueData.getUniverse().equals(universe)) {
            refresh(true, onRefreshListener);
        }
    }

    @Override
    public void startNavigation(DirectionPoint destination, DirectionMode mode, DirectionOptions directionOptions, OnNavigationUpdateListener listener) throws NavigationException {
        requestNavigation(destination, mode, directionOptions, listener, true);
    }

    /**
     * Unlike requestNavigation, the listener is not null-checked, a running navigation is stopped
     * with notification, and the stored mode comes from the returned direction.
     */
    @Override
    public void startNavigation(DirectionPoint destination, boolean preferStairs, DirectionOptions directionOptions, final OnNavigationUpdateListener listener) throws NavigationException {
        if (userLocation == null || userLocation.getFloor() == null) {
            throw new NavigationException();
        }
        if (navigation != null) {
            stopNavigation();
        }
        listener.navigationWillStart();
        LatLngFloor from = new LatLngFloor(userLocation.getLatitude(), userLocation.getLongitude(), userLocation.getFloor());
        PellatroApiFactory.getApi(configuration).getDirection(from, destination, preferStairs, new ApiCallback<Direction>() {
            @Override
            public void onSuccess(Direction direction) {
                navigation = new NavigationState(direction, destination, directionOptions, direction.getMode());
                startNavigationUpdates(navigation, listener);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.navigationDidFail(throwable);
            }
        });
    }

    @Override
    public void stopNavigation() {
        stopNavigationInternal(true);
    }

    // Remove direction
    @Override
    public void removeDirection() {
        // Clears only the direction and its markers; a running navigation keeps its state.
        directionFeatures.clear();
        markers.clear();
        pellatroView.resetDirections();
        direction = null;
        directionOptions = null;
        refreshFeatures();
    }

    /*
    ==========================================================================
    ==                          Info retrieving                             ==
    ==========================================================================
     */

    @Override
    public List<DirectionMode> getDirectionModes() {
        // Returns an empty list outside a venue.
        return currentVenueData != null ? currentVenueData.getDirectionModes() : new ArrayList<>();
    }

    @Override
    public List<Floor> getFloors() {
        return floors;
    }

    @Override
    public Floor getFloor() {
        return currentVenueData != null ? currentVenueData.getSelectedFloor() : null;
    }

    @Override
    public Double getFloorNumber() {
        Floor floor = getFloor();
        return floor == null ? null : floor.getNumber();
    }

    @Override
    public FollowUserMode getFollowUserMode() {
        return this.followUserMode;
    }

    /**
     * Inside a venue this is the state's language, else the global preference.
     */
    @Override
    public String getLanguage() {
        return currentVenueData != null ? currentVenueData.getLanguage() : preferredLanguage;
    }

    /**
     * A loaded state's language wins; otherwise the pending per-venue request, or null if there is
     * none.
     */
    @Override
    public String getLanguageForVenue(Venue venue) {
        MapState state = getVenueData(venue.getId());
        if (state != null) {
            return state.getLanguage();
        }
        return languagesByVenue.get(venue.getId());
    }

    @Override
    public String getPreferredLanguage() {
        return this.preferredLanguage;
    }

    @Override
    public Universe getUniverse() {
        return currentVenueData != null ? currentVenueData.getUniverse() : null;
    }

    @Override
    public Universe getUniverseForVenue(Venue venue) {
        MapState state = getVenueData(venue.getId());
        if (state != null) {
            return state.getUniverse();
        } else {
            return universesByVenue.get(venue.getId());
        }
    }

    @Override
    public List<Universe> getUniverses() {
        return currentVenueData != null ? currentVenueData.getUniverses() : new ArrayList<>();
    }

    @Override
    public Venue getVenue() {
        return currentVenueData != null ? currentVenueData.getVenue() : null;
    }

    @Override
    public Direction getDirection() {
        return this.direction;
    }

    /*
    ==========================================================================
    ==                          Camera operations                            ==
    ==========================================================================
     */

    @Override
    public void centerOnCoordinate(LatLngFloor latLngFloor, double zoom, int duration) {
        // The floor is switched first, which stops following the user, then the camera moves. The
        // same pattern is used by every centerOnPlace variant below.
        if (!Floor.areSameFloor(latLngFloor.getFloor(), getFloor())) {
            setFloorInternal(latLngFloor.getFloor(), true);
        }
        this.pellatroView.moveCamera(latLngFloor, zoom, duration);
    }

    @Override
    public void centerOnPlace(PlacePreview placePreview, int duration) {
        if (!Floor.areSameFloor(placePreview.getDefaultCenter().getFloor(), getFloor())) {
            setFloorInternal(placePreview.getDefaultCenter().getFloor(), true);
        }
        this.pellatroView.moveCameraToPlacePreview(placePreview, duration);
    }

    @Override
    public void centerOnPlace(PlacePreview placePreview, double zoom, int duration) {
        if (!Floor.areSameFloor(placePreview.getDefaultCenter().getFloor(), getFloor())) {
            setFloorInternal(placePreview.getDefaultCenter().getFloor(), true);
        }
        this.pellatroView.moveCameraToPlacePreviewZoom(placePreview, zoom, duration);
    }

    /**
     * The PlaceDetails variants switch floors only when the place's floor is known.
     */
    @Override
    public void centerOnPlace(PlaceDetails placeDetails, int duration) {
        if (placeDetails.getFloor() != null) {
            if (!Floor.areSameFloor(placeDetails.getFloor().getNumber(), getFloor())) {
                setFloorInternal(placeDetails.getFloor().getNumber(), true);
            }
        }
        this.pellatroView.moveCameraToPlaceDetails(placeDetails, duration);
    }

    @Override
    public void centerOnPlace(PlaceDetails placeDetails, double zoom, int duration) {
        if (placeDetails.getFloor() != null) {
            if (!Floor.areSameFloor(placeDetails.getFloor().getNumber(), getFloor())) {
                setFloorInternal(placeDetails.getFloor().getNumber(), true);
            }
        }
        this.pellatroView.moveCameraToPlaceDetailsZoom(placeDetails, zoom, duration);
    }

    @Override
    public void centerOnPlace(Place place, int duration) {
        if (!Floor.areSameFloor(place.getFloor(), getFloor())) {
            setFloorInternal(place.getFloor(), true);
        }
        this.pellatroView.moveCameraToPlace(place, duration);
    }

    @Override
    public void centerOnPlace(Place place, double zoom, int duration) {
        if (!Floor.areSameFloor(place.getFloor(), getFloor())) {
            setFloorInternal(place.getFloor(), true);
        }
        this.pellatroView.moveCameraToPlaceZoom(place, zoom, duration);
    }

    /**
     * Venue centering only moves the camera; no floor or venue state changes here.
     */
    @Override
    public void centerOnVenue(VenuePreview venuePreview, final int duration) {
        this.pellatroView.moveCameraToVenuePreview(venuePreview, duration);
    }

    @Override
    public void centerOnVenue(VenuePreview venuePreview, double zoom, final int duration) {
        this.pellatroView.moveCameraToVenuePreviewZoom(venuePreview, zoom, duration);
    }

    @Override
    public void centerOnVenue(VenueDetails venueDetails, final int duration) {
        this.pellatroView.moveCameraToVenueDetails(venueDetails, duration);
    }

    @Override
    public void centerOnVenue(VenueDetails venueDetails, double zoom, final int duration) {
        this.pellatroView.moveCameraToVenueDetailsZoom(venueDetails, zoom, duration);
    }

    @Override
    public void centerOnVenue(Venue venue, final int duration) {
        this.pellatroView.moveCameraToVenue(venue, duration);
    }

    @Override
    public void centerOnVenue(Venue venue, double zoom, final int duration) {
        this.pellatroView.moveCameraToVenueZoom(venue, zoom, duration);
    }

    /*
    ==========================================================================
    ==                           Direction management                        ==
    ==========================================================================
     */

    @Override
    public void setDirection(Direction direction) {
        // Fills in the default start and end marker icons before delegating.
        setDirection(direction, new DirectionOptions.Builder()
                .startMarkerOptions(new MarkerOptions.Builder()
                        .iconName("pellatro_default_direction_start_marker_icon")
                        .build())
                .endMarkerOptions(new MarkerOptions.Builder()
                        .iconName("pellatro_default_direction_end_marker_icon")
                        .build())
                .build());
    }

    @Override
    public void setDirection(Direction direction, DirectionOptions directionOptions) {
        // false marks this as a caller-set direction, so a running navigation is stopped.
        applyDirection(direction, directionOptions, false);
    }

    /*
    ==========================================================================
    ==                              Listeners                               ==
    ==========================================================================
     */

    @Override
    public void addOnVenueEnterListener(PellatroMap.OnVenueEnterListener onVenueEnter) {
        // Each listener list allows duplicates, and remove takes out one occurrence per call.
        this.venueEnterListeners.add(onVenueEnter);
    }

    @Override
    public void removeOnVenueEnterListener(PellatroMap.OnVenueEnterListener onVenueEnter) {
        this.venueEnterListeners.remove(onVenueEnter);
    }

    @Override
    public void addOnVenueExitListener(PellatroMap.OnVenueExitListener onVenueExit) {
        this.venueExitListeners.add(onVenueExit);
    }

    @Override
    public void removeOnVenueExitListener(PellatroMap.OnVenueExitListener onVenueExit) {
        this.venueExitListeners.remove(onVenueExit);
    }

    @Override
    public void addOnFloorChangeListener(OnFloorChangeListener onFloorChangeListener) {
        floorChangeListeners.add(onFloorChangeListener);
    }

    @Override
    public void removeOnFloorChangeListener(OnFloorChangeListener onFloorChangeListener) {
        floorChangeListeners.remove(onFloorChangeListener);
    }

    @Override
    public void addOnFloorsChangeListener(PellatroMap.OnFloorsChangeListener onFloorsChange) {
        floorsChangeListeners.add(onFloorsChange);
    }

    @Override
    public void removeOnFloorsChangeListener(PellatroMap.OnFloorsChangeListener onFloorsChange) {
        floorsChangeListeners.remove(onFloorsChange);
    }

    @Override
    public void addOnUniverseChangeListener(PellatroMap.OnUniverseChangeListener onUniverseChange) {
        universeChangeListeners.add(onUniverseChange);
    }

    @Override
    public void removeOnUniverseChangeListener(PellatroMap.OnUniverseChangeListener onUniverseChange) {
        universeChangeListeners.remove(onUniverseChange);
    }

    @Override
    public void addOnClickListener(OnClickListener onClickListener) {
        clickListeners.add(onClickListener);
    }

    @Override
    public void removeOnClickListener(OnClickListener onClickListener) {
        clickListeners.remove(onClickListener);
    }

    @Override
    public void addOnLongClickListener(OnLongClickListener onLongClickListener) {
        longClickListeners.add(onLongClickListener);
    }

    @Override
    public void removeOnLongClickListener(OnLongClickListener onLongClickListener) {
        longClickListeners.remove(onLongClickListener);
    }

    @Override
    public void addOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
        markerClickListeners.add(onMarkerClickListener);
    }

    @Override
    public void removeOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
        markerClickListeners.remove(onMarkerClickListener);
    }

    @Override
    public void addOnFollowUserModeChangeListener(OnFollowUserModeChangeListener mode) {
        this.followModeListeners.add(mode);
    }

    @Override
    public void removeOnFollowUserModeChangeListener(OnFollowUserModeChangeListener mode) {
        this.followModeListeners.remove(mode);
    }

    @Override
    public void addOnLanguageChangeListener(OnLanguageChangeListener languageChangeListener) {
        languageChangeListeners.add(languageChangeListener);
    }

    @Override
    public void removeOnLanguageChangeListener(OnLanguageChangeListener languageChangeListener) {
        languageChangeListeners.remove(languageChangeListener);
    }

    @Override
    public void addOnLanguagesChangeListener(OnLanguagesChangeListener languagesChangeListener) {
        languagesChangeListeners.add(languagesChangeListener);
    }

    @Override
    public void removeOnLanguagesChangeListener(OnLanguagesChangeListener languagesChangeListener) {
        languagesChangeListeners.remove(languagesChangeListener);
    }

    @Override
    public void addOnDirectionModesChangeListener(OnDirectionModesChangeListener directionModesChangeListener) {
        directionModesChangeListeners.add(directionModesChangeListener);
    }

    @Override
    public void removeOnDirectionModesChangeListener(OnDirectionModesChangeListener directionModesChangeListener) {
        directionModesChangeListeners.remove(directionModesChangeListener);
    }

    /**
     * For a venue not yet loaded, the language waits in languagesByVenue. For the entered venue it
     * is applied only when it differs, which also updates the place labels and tells listeners. In
     * both loaded cases the global preferred language changes too. language must be non-null.
     */
    @Override
    public void setLanguageForVenue(String language, Venue venue) {
        MapState state = getVenueData(venue.getId());
        if (state == null) {
            languagesByVenue.put(venue.getId(), language);
        } else {
            if (state == currentVenueData) {
                if (!language.equals(currentVenueData.getLanguage())) {
                    preferredLanguage = language;
                    state.setLanguage(preferredLanguage);
                    pellatroView.setPlacesLanguage(preferredLanguage);
                    notifyLanguageChange(currentVenueData.getLanguage());
                }
            } else {
                preferredLanguage = language;
                state.setLanguage(preferredLanguage);
            }
        }
    }

    /**
     * Uses the label resource when the app has one; a labelRes of 0 means none, so the
     * non-localized label is used instead.
     */
    private String getAppName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
}
