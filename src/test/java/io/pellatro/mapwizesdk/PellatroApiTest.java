/*
 * Exercises the api returned by PellatroApiFactory against the server reached through MapHost. The
 * tests cover lookups of venues, places, placelists, search and place details; directions and
 * distances with and without accessibility; failures delivered with their numeric codes; issue
 * reports; access keys and sign-in; and the SDK configuration when the server cannot be reached.
 * MapHost.await turns each callback call into a return value or a thrown error. report does the
 * same for the three-way issue callback by way of a CompletableFuture.
 */
package io.pellatro.mapwizesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.pellatro.mapwizesdk.api.ApiFilter;
import io.pellatro.mapwizesdk.api.ApiIssueCallback;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.DistanceResponse;
import io.pellatro.mapwizesdk.api.Issue;
import io.pellatro.mapwizesdk.api.IssueError;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.PellatroApiError;
import io.pellatro.mapwizesdk.api.PellatroApiFactory;
import io.pellatro.mapwizesdk.api.PellatroObject;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.PlaceDetails;
import io.pellatro.mapwizesdk.api.Route;
import io.pellatro.mapwizesdk.api.SDKConfig;
import io.pellatro.mapwizesdk.api.SearchParams;
import io.pellatro.mapwizesdk.api.UserInfo;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PellatroApiTest {

    /**
     * Uses the shared test key; tests that need another key or server build their own api.
     */
    private final PellatroApi api = PellatroApiFactory.getApi(MapHost.configuration(MapHost.KEY));

    /**
     * Reduces objects to their ids in list order, so assertions check the order of the results as
     * well as their membership.
     */
    private static String ids(List<? extends PellatroObject> objects) {
        return objects.stream().map(PellatroObject::getId).collect(Collectors.toList()).toString();
    }

    @Test
    public void venuesPlacesListsAndSearchComeFromTheServer() throws Throwable {
        Venue venue = MapHost.await(cb -> api.getVenueWithAlias("harbour-convention-centre", cb));
        assertEquals("ven-harbour", venue.getId());
        // Filtering by floor 1.0 keeps only the upper floor's places, and the expected list must
        // match exactly, in order.
        List<Place> upstairs = MapHost.await(cb -> api.getPlaces(new ApiFilter.Builder().venueId(venue.getId()).floor(1.0).build(), cb));
        assertEquals("[pl-room-101, pl-room-102, pl-sponsor-lounge, pl-restrooms-1]", ids(upstairs));
        List<Place> restrooms = MapHost.await(cb -> api.getPlacesForPlacelist("plist-restrooms", cb));
        assertEquals("[pl-restrooms-0, pl-restrooms-1]", ids(restrooms));
        List<PellatroObject> found = MapHost.await(cb -> api.search(new SearchParams("hall", venue.getId(), null, null, null, new String[]{"place"}), cb));
        assertEquals("[pl-hall-a, pl-hall-b]", ids(found));
        PlaceDetails cafe = MapHost.await(cb -> api.getPlaceDetails("pl-cafe", cb));
        // Place details carry a Floor object rather than a bare number, so the floor is read
        // through getNumber.
        assertEquals(0.0, cafe.getFloor().getNumber(), 0);
        assertEquals("Harbour Cafe", cafe.getName());
    }

    @Test
    public void directionsAndDistancesFollowTheAccessibilityChoice() throws Throwable {
        Place entrance = MapHost.await(cb -> api.getPlace("pl-main-entrance", cb));
        Place room = MapHost.await(cb -> api.getPlace("pl-room-101", cb));
        Place cafe = MapHost.await(cb -> api.getPlace("pl-cafe", cb));
        // The same pair of places is routed twice, differing only in the accessibility flag.
        Direction walk = MapHost.await(cb -> api.getDirection(entrance, room, false, cb));
        Direction accessible = MapHost.await(cb -> api.getDirection(entrance, room, true, cb));
        // The connector on the first route leg shows the choice: stairs without accessibility,
        // elevator with it.
        assertEquals("stairs", walk.getRoutes().get(0).getConnectorTypeTo());
        assertEquals("elevator", accessible.getRoutes().get(0).getConnectorTypeTo());
        Route last = walk.getRoutes().get(walk.getRoutes().size() - 1);
        assertEquals(1.0, last.getFloor(), 0);
        assertTrue(accessible.getDistance() > walk.getDistance());

        // The assertions read index 0 as the room and index 1 as the cafe, the order in which the
        // destinations were passed. The room, which is on floor 1, is expected to be farther from
        // the entrance.
        DistanceResponse distances = MapHost.await(cb -> api.getDistances(entrance, Arrays.asList(room, cafe), false, true, cb));
        assertEquals(2, distances.getDistances().size());
        assertTrue(distances.getDistances().get(0).getDistance() > distances.getDistances().get(1).getDistance());
        assertTrue(distances.getDistances().get(1).getDistance() > 0);
    }

    @Test
    public void failuresReachTheCallbackWithTheirCause() throws Throwable {
        // assertThrows returns the thrown error, which is cast so its numeric code can be read.
        PellatroApiError notFound = (PellatroApiError) assertThrows(PellatroApiError.class, () -> MapHost.<Place>await(cb -> api.getPlace("pl-nowhere", cb)));
        assertEquals(404, notFound.getErrorCode());
        // An api built on an unknown key is refused on a list call with 401.
        PellatroApi badKey = PellatroApiFactory.getApi(MapHost.configuration("no-such-key"));
        PellatroApiError denied = (PellatroApiError) assertThrows(PellatroApiError.class, () -> MapHost.<List<Venue>>await(cb -> badKey.getVenues(new ApiFilter.Builder().build(), cb)));
        assertEquals(401, denied.getErrorCode());
        // An empty access key is rejected with an IllegalArgumentException instead of an error
        // carrying a server code.
        assertThrows(IllegalArgumentException.class, () -> MapHost.<Boolean>await(cb -> api.getAccess("", cb)));

        // A complete issue is accepted and yields "open"; see report for what that requires.
        assertEquals("open", report(new Issue(null, "ven-harbour", null, "pl-cafe", "guest@zenredor.test", 1, 2, "Spill", "Coffee on the floor", "it-cleaning")));
        // Each rejected field becomes one "field code" entry, kept in the order the server lists
        // them.
        assertEquals("[placeId error.notfound, reporerEmail error.other, issueTypeId error.notfound]",
                report(new Issue(null, "ven-harbour", null, "pl-terrace-room", "guest", 1, 0, "Spill", null, "it-none")));
    }

    /** Reports an issue: its status when taken, else its field errors. */
    private String report(Issue issue) throws Exception {
        // The issue callback has three outcomes, so a future takes whichever comes first: a string
        // for success or for field errors, and an exception for a parse error.
        CompletableFuture<String> result = new CompletableFuture<>();
        api.reportIssue(issue, new ApiIssueCallback() {
            public void onSuccess(Issue taken) {
                // Success counts as "open" only when the issue came back with open status, high
                // priority and an assigned id. Otherwise the issue's toString becomes the result,
                // so a mismatch shows in the assertion message.
                result.complete(taken.getStatus() == Issue.ISSUE_STATUS_OPEN && taken.getPriority() == Issue.ISSUE_PRIORITY_HIGH && taken.getId() != null ? "open" : taken.toString());
            }

            public void onFailure(IssueError error) {
                result.complete(error.getErrors().stream().map(e -> e.getErrorField() + " " + e.getErrorCode()).collect(Collectors.toList()).toString());
            }

            public void onParseError(Throwable e) {
                // A parse error makes result.get throw an ExecutionException that wraps it.
                result.completeExceptionally(e);
            }
        });
        // Waits at most 10 seconds; a callback that never fires shows up as a TimeoutException.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void accessKeyAndSigninOpenWhatTheKeyMaySee() throws Throwable {
        // A second key whose access widens during the test; at first it cannot fetch the staff
        // office.
        PellatroApi demo = PellatroApiFactory.getApi(MapHost.configuration("demo-map-key"));
        assertThrows(PellatroApiError.class, () -> MapHost.<Place>await(cb -> demo.getPlace("pl-staff-office", cb)));
        // Granting access with an access code changes what the same api instance may fetch
        // afterwards.
        assertTrue(MapHost.<Boolean>await(cb -> demo.getAccess("staff-2026", cb)));
        assertEquals("Staff Office", MapHost.<Place>await(cb -> demo.getPlace("pl-staff-office", cb)).getName());

        // A wrong sign-in token fails through the callback as a PellatroApiError.
        assertThrows(PellatroApiError.class, () -> MapHost.<Boolean>await(cb -> demo.signin("tok-wrong", cb)));
        assertTrue(MapHost.<Boolean>await(cb -> demo.signin("tok-map-editor", cb)));
        assertEquals("map.editor@zenredor.test", MapHost.<UserInfo>await(demo::getUserInfo).getEmail());
        // Sign-out is awaited first, and then user info must fail again, so sign-out undoes the
        // sign-in.
        MapHost.<Boolean>await(demo::signout);
        assertThrows(PellatroApiError.class, () -> MapHost.<UserInfo>await(demo::getUserInfo));
    }

    @Test
    public void sdkConfigFallsBackToTheFlagCachedUnderTheSameKey() throws Throwable {
        // This successful call with the shared key comes first. Afterwards, an api on the dead
        // server with the same key still reports white label, while another key there gets no
        // configuration.
        assertTrue(MapHost.<SDKConfig>await(api::getSDKConfig).isWhiteLabel());
        String dead = MapHost.deadServerUrl();
        PellatroApi offline = PellatroApiFactory.getApi(new PellatroConfiguration.Builder(RuntimeEnvironment.getApplication(), MapHost.KEY).serverUrl(dead).build());
        assertTrue(MapHost.<SDKConfig>await(offline::getSDKConfig).isWhiteLabel());
        PellatroApi otherKey = PellatroApiFactory.getApi(new PellatroConfiguration.Builder(RuntimeEnvironment.getApplication(), "demo-map-key").serverUrl(dead).build());
        // The other key's failure is a plain Throwable carrying a message, not a PellatroApiError,
        // so no server code comes with it.
        Throwable t = assertThrows(Throwable.class, () -> MapHost.<SDKConfig>await(otherKey::getSDKConfig));
        assertEquals("Invalid api key", t.getMessage());
        assertFalse(t instanceof PellatroApiError);
    }
}
