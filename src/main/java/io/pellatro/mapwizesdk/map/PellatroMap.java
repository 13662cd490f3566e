/*
 * Declares the public surface of the indoor map. It gives access to the underlying Mapbox view and
 * map, the API client and the configuration. It also covers selecting, styling and centering on
 * places and venues, switching floors, languages and universes, navigation and directions, and
 * markers. State changes reach callers through nested single-purpose listener interfaces, each
 * with a matching add and remove pair. Many place and venue operations are overloaded for three
 * forms of the same entity: the full object, a preview and a details object.
 */
package io.pellatro.mapwizesdk.map;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.indoorlocation.core.IndoorLocationProvider;
import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DirectionMode;
import io.pellatro.mapwizesdk.api.DirectionPoint;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.PlaceDetails;
import io.pellatro.mapwizesdk.api.Placelist;
import io.pellatro.mapwizesdk.api.Style;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.api.VenueDetails;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.util.List;
import java.util.Map;

public interface PellatroMap {

    /**
     * Receives the whole floor list, as opposed to OnFloorChangeListener, whose callbacks carry a
     * single Floor.
     */
    interface OnFloorsChangeListener  {
        void onFloorsChange(List<Floor> floors);
    }

    /**
     * Three-phase contract for a floor switch: a will-change notice, followed by either the change
     * or an error carrying the floor and the Throwable.
     */
    interface OnFloorChangeListener {
        void onFloorWillChange(Floor floor);
        void onFloorChange(Floor floor);
        void onFloorChangeError(Floor floor, Throwable t);
    }

    interface OnLanguagesChangeListener {
        void onLanguagesChange(List<String> languages);
    }

    interface OnLanguageChangeListener {
        void onLanguageChange(String language);
    }

    /**
     * Combines a list-level callback (onUniversesChange) with the same will, did and error phases
     * used for floors, for a single Universe.
     */
    interface OnUniverseChangeListener {
        void onUniversesChange(List<Universe> universes);
        void onUniverseWillChange(Universe universe);
        void onUniverseChange(Universe universe);
        void onUniverseChangeError(Universe universe, Throwable t);
    }

    /**
     * Venue entry follows the same will, did and error phases; exit has its own listener with a
     * single callback and no error case.
     */
    interface OnVenueEnterListener {
        void onVenueWillEnter(Venue venue);
        void onVenueEnter(Venue venue);
        void onVenueEnterError(Venue venue, Throwable t);
    }

    interface OnVenueExitListener {
        void onVenueExit(Venue venue);
    }

    /**
     * Click and long click both carry a ClickEvent, but each has its own listener type and its own
     * add and remove pair.
     */
    interface OnClickListener {
        void onClickEvent(ClickEvent event);
    }

    interface OnLongClickListener {
        void onLongClickEvent(ClickEvent event);
    }

    interface OnMarkerClickListener {
        void onMarkerClick(Marker marker);
    }

    interface OnDirectionModesChangeListener {
        void onDirectionModesChange(List<DirectionMode> directionModes);
    }

    interface OnFollowUserModeChangeListener {
        void onFollowUserModeChange(FollowUserMode followUserMode);
    }

    /**
     * Only refreshSuccess has to be implemented; refreshFailure has an empty default body, so a
     * failure goes unnoticed unless the listener overrides it.
     */
    interface OnRefreshListener {
        void refreshSuccess();
        default void refreshFailure(Throwable t) {};
    }

    /**
     * Callback types for the deprecated placelist methods, each receiving a List of places or
     * markers instead of a return value.
     */
    interface OnPlacesPromoted {
        void getPlacesAsync(List<Place> places);
    }

    interface OnMarkersAdded {
        void getMarkersAsync(List<Marker> markers);
    }

    /**
     * Expose the underlying Mapbox view and map objects directly.
     */
    MapView getMapboxMapView();

    MapOptions getMapOptions();

    MapboxMap getMapboxMap();

    PellatroApi getPellatroApi();

    PellatroConfiguration getPellatroConfiguration();

    /**
     * The four-argument overload also takes two sets of Mapbox LocationComponentOptions, the
     * second named for a direction arrow, plus a flag for the default location engine.
     */
    void  setIndoorLocationProvider(IndoorLocationProvider indoorLocationProvider);

    void setIndoorLocationProvider(IndoorLocationProvider indoorLocationProvider,
                                   LocationComponentOptions options,
                                   LocationComponentOptions directionArrowOptions,
                                   boolean useDefaultLocationEngine);

    PellatroIndoorLocation getUserLocation();
    /**
     * The heading is a boxed Float, so it can be null as well as a number.
     */
    Float getUserHeading();

    void removeIndoorLocationProvider();

    /**
     * Selection is overloaded for all three place forms; unselectPlace takes no argument.
     */
    void selectPlace(Place place);
    void selectPlace(PlacePreview placePreview);
    void selectPlace(PlaceDetails placeDetails);

    void unselectPlace();

    /**
     * Styles can be set one place at a time here, or in bulk through setPlaceStyles (keyed by
     * Place) and setPlaceStylesWithId (keyed by id string).
     */
    void setPlaceStyle(PlacePreview placePreview, Style style);
    void setPlaceStyle(Place place, Style style);
    void setPlaceStyle(PlaceDetails placeDetails, Style style);

    void removePlaceStyles();

    /**
     * Each centering target has two forms: an int zoom, or a double maxZoom together with an int
     * padding.
     */
    void centerOnPlace(PlacePreview placePreview, int zoom);
    void centerOnPlace(PlacePreview placePreview, double maxZoom, int padding);

    void centerOnPlace(Place place, int zoom);
    void centerOnPlace(Place place, double maxZoom, int padding);

    void centerOnPlace(PlaceDetails placeDetails, int zoom);
    void centerOnPlace(PlaceDetails placeDetails, double maxZoom, int padding);

    void centerOnVenue(VenuePreview venuePreview, int zoom);
    void centerOnVenue(VenuePreview venuePreview, double maxZoom, int padding);

    void centerOnVenue(Venue venue, int zoom);
    void centerOnVenue(Venue venue, double maxZoom, int padding);

    void centerOnVenue(VenueDetails venueDetails, int zoom);
    void centerOnVenue(VenueDetails venueDetails, double maxZoom, int padding);

    /**
     * A bare coordinate has only the maxZoom and padding form.
     */
    void centerOnCoordinate(LatLngFloor coordinate, double maxZoom, int padding);

    /**
     * Paired with OnFollowUserModeChangeListener, whose callback receives a FollowUserMode.
     */
    void setFollowUserMode(FollowUserMode followUserMode);
    FollowUserMode getFollowUserMode();

    List<Floor> getFloors();
    Floor getFloor();
    /**
     * The floor number is a boxed Double, so it may hold a fractional value or be null; setFloor
     * takes the same type.
     */
    Double getFloorNumber();

    void setFloor(Double floorFloorNumber);
    /**
     * Takes the floor number first and the Venue second.
     */
    void setFloorForVenue(Double floorNumberVenueId, Venue venue);

    /**
     * Both startNavigation forms declare the checked NavigationException, so callers must catch or
     * rethrow it; one takes an explicit DirectionMode, the other an accessibility flag in its
     * place.
     */
    void startNavigation(DirectionPoint destination, DirectionMode directionMode,
                              DirectionOptions directionOptions,
                              OnNavigationUpdateListener onNavigationUpdateListener) throws NavigationException;

    void startNavigation(DirectionPoint destination, boolean isAccessible,
                         DirectionOptions directionOptions,
                         OnNavigationUpdateListener onNavigationUpdateListener) throws NavigationException;
    Direction getDirection();
    /**
     * setDirection comes with and without DirectionOptions; stopNavigation and removeDirection are
     * separate calls.
     */
    void setDirection(Direction direction);
    void setDirection(Direction direction, DirectionOptions directionOptions);

    void stopNavigation();

    void removeDirection();

    /**
     * Returns the same element type that OnDirectionModesChangeListener receives as a list.
     */
    List<DirectionMode> getDirectionModes();

    /**
     * Each listener type has its own add and remove pair, both taking the listener instance.
     */
    void addOnFloorsChangeListener(OnFloorsChangeListener onFloorsChangeListener);
    void removeOnFloorsChangeListener(OnFloorsChangeListener onFloorsChangeListener);

    void addOnFloorChangeListener(OnFloorChangeListener onFloorChangeListener);
    void removeOnFloorChangeListener(OnFloorChangeListener onFloorChangeListener);

    void addOnDirectionModesChangeListener(OnDirectionModesChangeListener onDirectionModesChangeListener);
    void removeOnDirectionModesChangeListener(OnDirectionModesChangeListener onDirectionModesChangeListener);

    void addOnFollowUserModeChangeListener(OnFollowUserModeChangeListener onFollowUserModeChangeListener);
    void removeOnFollowUserModeChangeListener(OnFollowUserModeChangeListener onFollowUserModeChangeListener);

    void addOnLanguagesChangeListener(OnLanguagesChangeListener onLanguagesChangeListener);
    void removeOnLanguagesChangeListener(OnLanguagesChangeListener onLanguagesChangeListener);

    void addOnLanguageChangeListener(OnLanguageChangeListener onLanguageChangeListener);
    void removeOnLanguageChangeListener(OnLanguageChangeListener onLanguageChangeListener);

    void addOnUniverseChangeListener(OnUniverseChangeListener onUniverseChangeListener);
    void removeOnUniverseChangeListener(OnUniverseChangeListener onUniverseChangeListener);

    void addOnVenueEnterListener(OnVenueEnterListener onVenueEnterListener);
    void removeOnVenueEnterListener(OnVenueEnterListener onVenueEnterListener);

    void addOnVenueExitListener(OnVenueExitListener onVenueExitListener);
    void removeOnVenueExitListener(OnVenueExitListener onVenueExitListener);

    void addOnClickListener(OnClickListener onClickListener);
    void removeOnClickListener(OnClickListener onClickListener);

    void addOnLongClickListener(OnLongClickListener onLongClickListener);
    void removeOnLongClickListener(OnLongClickListener onLongClickListener);

    void addOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener);
    void removeOnMarkerClickListener(OnMarkerClickListener onMarkerClickListener);

    /**
     * The preferred-language pair takes no venue, while the per-venue setter takes the language
     * first and the Venue second.
     */
    String getPreferredLanguage();
    void setPreferredLanguage(String lang);

    String getLanguage();
    String getLanguageForVenue(Venue venue);
    void setLanguageForVenue(String lang, Venue venue);

    Venue getVenue();
    /**
     * One refresh takes an explicit venue and universe, the other a keepUniverse flag; both report
     * back through OnRefreshListener.
     */
    void refresh(Venue venue, Universe universe, OnRefreshListener onRefreshListener);
    void refresh(boolean keepUniverse, OnRefreshListener onRefreshListener);


    /**
     * Universe accessors follow the language pattern: a current value, a per-venue getter and
     * setter with the venue last, and the list type that OnUniverseChangeListener also receives.
     */
    Universe getUniverse();
    Universe getUniverseForVenue(Venue venue);
    List<Universe> getUniverses();
    void setUniverse(Universe universe);
    void setUniverseForVenue(Universe universe, Venue venue);

    void setPlaceStyles(Map<Place, Style> styles);
    void setPlaceStylesWithId(Map<String, Style> styles);

    /**
     * These deprecated forms return the Marker they create; each position source also has an
     * overload taking an icon name.
     */
    @Deprecated
    Marker addMarker(LatLngFloor markerCoordinate);
    @Deprecated
    Marker addMarker(LatLngFloor markerCoordinate, String iconName);
    @Deprecated
    Marker addMarker(Place place);
    @Deprecated
    Marker addMarker(Place place, String iconName);
    @Deprecated
    Marker addMarker(PlacePreview placePreview);
    @Deprecated
    Marker addMarker(PlacePreview placePreview, String iconName);
    @Deprecated
    Marker addMarker(PlaceDetails placeDetails);
    @Deprecated
    Marker addMarker(PlaceDetails placeDetails, String iconName);

    /**
     * Placelist-based methods return nothing and hand their results to OnMarkersAdded or
     * OnPlacesPromoted.
     */
    @Deprecated
    void addMarker(Placelist placelist, String iconName, OnMarkersAdded onMarkersAdded);

    @Deprecated
    void addMarkers(Placelist placelist, OnMarkersAdded onMarkersAdded);
    @Deprecated
    void addPromotedPlaces(Placelist placelist, OnPlacesPromoted onPlacesPromoted);
    @Deprecated
    void addPromotedPlaces(List<Place> places);
    @Deprecated
    void removePromotedPlaces(List<Place> places);
    @Deprecated
    void addPromotedPlace(Place place);
    @Deprecated
    void removePromotedPlace(Place place);
    @Deprecated
    void addPromotedPlace(PlacePreview placePreview);
    @Deprecated
    void removePromotedPlace(PlacePreview placePreview);
    @Deprecated
    void removePromotedPlaces();
    @Deprecated
    void removePromotedPlaces(Placelist placelist);

    /**
     * In the non-deprecated flow the caller builds a Marker with Marker.createMarker and passes it
     * in; these methods return void, so the caller keeps the Marker reference in order to pass it
     * to removeMarker later.
     */
    void addMarker(Marker marker);
    void addMarkers(List<Marker> markers);

    void removeMarker(Marker marker);
    void removeMarkers();

    /**
     * The Boolean result arrives through ApiCallback rather than as a return value.
     */
    void grantAccess(String email, ApiCallback<Boolean> callback);
    /**
     * Takes a name and an Android Bitmap; MarkerOptions also refers to icons by a name string.
     */
    void addImageToMap(String imageName, Bitmap bitmap);
}
