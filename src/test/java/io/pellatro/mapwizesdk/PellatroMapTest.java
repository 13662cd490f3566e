/*
 * Drives a PellatroMap opened through MapHost and checks what it shows by reading its GeoJSON
 * sources: place symbols per floor, markers, promoted places and direction lines. The tests feed
 * user positions through a test IndoorLocationProvider to exercise follow-user mode and
 * navigation. They also read the telemetry preferences across a view's pause and stop, and tap a
 * venue on a map outside any venue to get its preview. harbourMap, features and ids are the shared
 * helpers that every harbour test starts from and reads through.
 */
package io.pellatro.mapwizesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zenredor.testing.AppHost;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.LatLngFloor;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.Placelist;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.map.ClickEvent;
import io.pellatro.mapwizesdk.map.DirectionOptions;
import io.pellatro.mapwizesdk.map.FollowUserMode;
import io.pellatro.mapwizesdk.map.MapOptions;
import io.pellatro.mapwizesdk.map.NavigationException;
import io.pellatro.mapwizesdk.map.NavigationInfo;
import io.pellatro.mapwizesdk.map.OnNavigationUpdateListener;
import io.pellatro.mapwizesdk.map.PellatroMap;
import io.pellatro.mapwizesdk.map.PellatroView;
import io.pellatro.mapwizesdk.map.PreviewCallback;
import io.pellatro.mapwizesdk.map.VenuePreview;
import io.pellatro.mapwizesdk.telemetry.Telemetry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PellatroMapTest {

    /**
     * Shared key configuration; only the telemetry test switches to a dead-server configuration
     * for part of its run.
     */
    private final PellatroConfiguration configuration = MapHost.configuration(MapHost.KEY);

    /**
     * Opens a map centered on the harbour venue and returns only once the venue, a floor and at
     * least one place symbol are present, so each test starts with places drawn.
     */
    private PellatroMap harbourMap() {
        PellatroMap map = MapHost.openMap(configuration, new MapOptions.Builder().centerOnVenue("ven-harbour").build());
        assertTrue(MapHost.until(() -> map.getVenue() != null && map.getFloor() != null && !ids(map, "place-symbol-source").isEmpty()));
        return map;
    }

    private static List<Feature> features(PellatroMap map, String source) {
        // Casts the named style source to GeoJsonSource and queries all of its features with a
        // null filter; the cast fails for a source of any other type.
        return ((GeoJsonSource) map.getMapboxMap().getStyle().getSource(source)).querySourceFeatures(null);
    }

    private static List<String> ids(PellatroMap map, String source) {
        // distinct drops repeated ids, since one object may have more than one feature, and keeps
        // the order in which ids are first seen.
        return features(map, source).stream().map(f -> f.getStringProperty("_id")).distinct().collect(Collectors.toList());
    }

    private static IndoorLocation location(double lat, double lng, double floor) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return new IndoorLocation(l, floor);
    }

    /**
     * Reports itself started and floor-aware but does nothing on start or stop; positions reach
     * the map only when a test calls dispatchIndoorLocationChange.
     */
    private static class TestProvider extends IndoorLocationProvider {
        public boolean supportsFloor() {
            return true;
        }

        public void start() {
        }

        public void stop() {
        }

        public boolean isStarted() {
            return true;
        }
    }

    @Test
    public void venueMapShowsTheFloorsAndThePlacesOfTheShownFloor() {
        PellatroMap map = harbourMap();
        assertEquals("ven-harbour", map.getVenue().getId());
        // The venue has two floors, and the map starts on floor 0, which shows the hall but not
        // the upstairs room.
        assertEquals(2, map.getFloors().size());
        assertEquals(0.0, map.getFloorNumber(), 0);
        assertTrue(ids(map, "place-symbol-source").contains("pl-hall-a"));
        assertFalse(ids(map, "place-symbol-source").contains("pl-room-101"));

        List<Double> willChange = new ArrayList<>();
        map.addOnFloorChangeListener(new PellatroMap.OnFloorChangeListener() {
            public void onFloorWillChange(Floor floor) {
                willChange.add(floor.getNumber());
            }

            public void onFloorChange(Floor floor) {
            }

            public void onFloorChangeError(Floor floor, Throwable t) {
            }
        });
        // The will-change event fires within setFloor, before the places of floor 1 have loaded.
        // That is why it can be asserted at once while the place list has to be polled.
        map.setFloor(1.0);
        assertEquals("the floor picker animates the floor being selected", List.of(1.0), willChange);
        assertTrue(MapHost.until(() -> ids(map, "place-symbol-source").contains("pl-room-101")));
        assertFalse(ids(map, "place-symbol-source").contains("pl-hall-a"));
        assertFalse("a staff-only place needs an access grant", ids(map, "place-symbol-source").contains("pl-staff-office"));
    }

    @Test
    public void userLocationIsKeptAndFollowedAcrossFloors() {
        PellatroMap map = harbourMap();
        TestProvider provider = new TestProvider();
        map.setIndoorLocationProvider(provider);
        // A fix on floor 1 updates the user location but not the shown floor, which stays at 0
        // until follow mode is on.
        provider.dispatchIndoorLocationChange(location(52.3703, 4.9006, 1));
        assertEquals(1.0, map.getUserLocation().getFloor(), 0);
        assertEquals(0.0, map.getFloorNumber(), 0);

        // Following the user moves the shown floor to the user's floor 1, and a later fix on floor
        // 0 brings it back.
        map.setFollowUserMode(FollowUserMode.FOLLOW_USER);
        assertEquals(FollowUserMode.FOLLOW_USER, map.getFollowUserMode());
        assertTrue(MapHost.until(() -> map.getFloorNumber() == 1.0));
        provider.dispatchIndoorLocationChange(location(52.3702, 4.9006, 0));
        assertTrue(MapHost.until(() -> map.getFloorNumber() == 0.0));
    }

    @Test
    public void navigationGoesFromTheUserToAPlaceAndStops() throws Throwable {
        PellatroMap map = harbourMap();
        Place room = MapHost.await(cb -> map.getPellatroApi().getPlace("pl-room-101", cb));
        DirectionOptions options = new DirectionOptions.Builder().build();
        List<String> events = new ArrayList<>();
        List<NavigationInfo> infos = new ArrayList<>();
        // Records lifecycle events as strings and collects every NavigationInfo handed to
        // shouldRecomputeNavigation; returning false declines every recomputation.
        OnNavigationUpdateListener listener = new OnNavigationUpdateListener() {
            public void navigationWillStart() {
                events.add("will");
            }

            public void navigationDidStart() {
                events.add("start");
            }

            public void navigationDidStop() {
                events.add("stop");
            }

            public void navigationDidFail(Throwable throwable) {
                events.add("fail " + throwable);
            }

            public boolean shouldRecomputeNavigation(NavigationInfo info) {
                infos.add(info);
                return false;
            }
        };
        // The check happens at once: startNavigation throws NavigationException instead of
        // reporting through navigationDidFail.
        assertThrows("no user location yet", NavigationException.class, () -> map.startNavigation(room, map.getDirectionModes().get(0), options, listener));
        TestProvider provider = new TestProvider();
        map.setIndoorLocationProvider(provider);
        provider.dispatchIndoorLocationChange(location(52.370125, 4.9006, 0));
        map.startNavigation(room, map.getDirectionModes().get(0), options, listener);
        assertTrue(MapHost.until(() -> events.contains("start")));
        // will comes before start, and no failure or stop has been recorded.
        assertEquals("[will, start]", events.toString());
        double total = map.getDirection().getDistance();
        assertTrue(total > 0);
        // While navigating, each of the two layer sources holds exactly one feature.
        assertEquals(1, features(map, "direction-line-layer").size());
        assertEquals(1, features(map, "navigation-layer").size());

        // A new fix reaches shouldRecomputeNavigation before dispatch returns, so infos can be
        // read without waiting. Here the fix shortens the remaining distance and stays within 10
        // of the route.
        provider.dispatchIndoorLocationChange(location(52.37030, 4.9006, 0));
        NavigationInfo last = infos.get(infos.size() - 1);
        assertTrue(last.getDistance() < total);
        assertTrue(last.getDistanceFromRoute() < 10);
        // The same coordinates on floor 3, which the route never uses, give Double.MAX_VALUE as
        // the distance from the route.
        provider.dispatchIndoorLocationChange(location(52.37030, 4.9006, 3));
        assertEquals("a floor off the route is off the route", Double.MAX_VALUE, infos.get(infos.size() - 1).getDistanceFromRoute(), 0);

        // The stop event, the cleared direction and the emptied layers are all visible as soon as
        // stopNavigation returns.
        map.stopNavigation();
        assertEquals("stop", events.get(events.size() - 1));
        assertNull(map.getDirection());
        assertTrue(features(map, "direction-line-layer").isEmpty() && features(map, "navigation-layer").isEmpty());
    }

    @Test
    public void markersAndPromotedPlacesReachTheMap() throws Throwable {
        PellatroMap map = harbourMap();
        map.addMarker(new LatLngFloor(52.3702, 4.9006, 0.0));
        assertEquals(1, ids(map, "marker-symbol-source").size());

        Placelist restrooms = MapHost.await(cb -> map.getPellatroApi().getPlacelist("plist-restrooms", cb));
        List<Integer> added = new ArrayList<>();
        // Markers for the placelist's places are added asynchronously, and the callback reports
        // how many were created, here both restrooms.
        map.addMarkers(restrooms, markers -> added.add(markers.size()));
        assertTrue(MapHost.until(() -> !added.isEmpty()));
        assertEquals(2, (int) added.get(0));
        // The two ids are the manually added marker and the restroom on floor 0; the restroom on
        // floor 1 is not drawn while floor 0 is shown.
        assertEquals("only the marker on the shown floor is drawn", 2, ids(map, "marker-symbol-source").size());
        map.removeMarkers();
        assertTrue(ids(map, "marker-symbol-source").isEmpty());

        List<Place> promoted = new ArrayList<>();
        // Promoting the placelist marks its place features with an isPromoted property, and only
        // the restroom on the shown floor 0 gets it.
        map.addPromotedPlaces(restrooms, promoted::addAll);
        assertTrue(MapHost.until(() -> !promoted.isEmpty()));
        List<String> flagged = features(map, "place-symbol-source").stream().filter(f -> f.hasProperty("isPromoted"))
                .map(f -> f.getStringProperty("_id")).distinct().collect(Collectors.toList());
        assertEquals("[pl-restrooms-0]", flagged.toString());
        // Removal clears the property from every place feature while the features themselves stay
        // in the source.
        map.removePromotedPlaces();
        assertTrue(features(map, "place-symbol-source").stream().noneMatch(f -> f.hasProperty("isPromoted")));
    }

    @Test
    public void usageEventsAreKeptUntilTheServerTakesThem() throws Exception {
        PellatroMap map = harbourMap();
        // The map view's parent is the PellatroView, whose lifecycle calls drive telemetry.
        PellatroView view = (PellatroView) map.getMapboxMapView().getParent();
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("pellatro_telemetry", Context.MODE_PRIVATE);
        // After the pause, the pending events are stored as a JSON array string under "events";
        // one visit records a map start and a venue view start and end.
        view.onPause();
        String events = stored.getString("events", "[]");
        assertTrue(events, events.contains("mapStart") && events.contains("venueViewStart") && events.contains("venueViewEnd"));
        assertTrue(events.contains("ven-harbour"));

        // Telemetry restarted on a dead server cannot push, and 500 ms later the stored string
        // must be unchanged, so a failed push drops no events.
        Telemetry.start(new PellatroConfiguration.Builder(RuntimeEnvironment.getApplication(), MapHost.KEY)
                .serverUrl(MapHost.deadServerUrl()).build(), "test");
        Telemetry.getInstance().pushEvents();
        AppHost.settle(500);
        assertEquals("kept while the server cannot be reached", events, stored.getString("events", "[]"));

        // Back on the reachable server, stopping the view sends the events, after which the store
        // empties to "[]" and the server has received the venue view end.
        Telemetry.start(configuration, "test");
        view.onStop();
        assertTrue(MapHost.until(() -> "[]".equals(stored.getString("events", "[]"))));
        assertTrue(MapHost.telemetryReceived().contains("venueViewEnd"));
    }

    @Test
    public void tappedVenueGivesItsPreviewAndTheMapEntersIt() {
        // No venue is set in the options, so the map opens outside any venue.
        PellatroMap map = MapHost.openMap(configuration, new MapOptions.Builder().build());
        map.centerOnCoordinate(new LatLngFloor(52.3703, 4.9006, null), 15, 0);
        List<ClickEvent> clicks = new ArrayList<>();
        map.addOnClickListener(clicks::add);
        // A tap on the venue's coordinates yields a click event of type 2 carrying a VenuePreview,
        // while the map still has no venue.
        MapHost.tap(map, new LatLng(52.3703, 4.9006));
        assertTrue(MapHost.until(() -> !clicks.isEmpty()));
        assertNull(map.getVenue());
        VenuePreview preview = clicks.get(0).getVenuePreview();
        assertEquals(2, clicks.get(0).getEventType());
        List<Venue> venue = new ArrayList<>();
        // getFullObjectAsync fetches the full Venue for the preview, here so that its name can be
        // read.
        preview.getFullObjectAsync(new PreviewCallback<Venue>() {
            public void getObjectAsync(Venue object) {
                venue.add(object);
            }

            public void error(Throwable t) {
            }
        });
        assertTrue(MapHost.until(() -> !venue.isEmpty()));
        assertEquals("Harbour Convention Centre", venue.get(0).getName());

        // Centering on the preview enters the venue, after which the map loads that venue and a
        // floor.
        map.centerOnVenue(preview, 0);
        assertTrue(MapHost.until(() -> map.getVenue() != null && map.getFloor() != null));
        assertEquals("ven-harbour", map.getVenue().getId());
    }
}
