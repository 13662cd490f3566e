/*
 * Exercises OfflineManager against the map server reached through MapHost. One test takes a
 * venue's first universe through download, an update check, an update, a refused second download
 * at other zooms, and removal. The other test downloads the same region and then queries an api
 * whose configuration points at a dead server URL, expecting directions, places, search and the
 * venue to still be answered. Both tests turn callback calls into plain results: run collects a
 * download listener's events in order, and check returns the first answer of an update check.
 */
package io.pellatro.mapwizesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.pellatro.mapwizesdk.api.ApiFilter;
import io.pellatro.mapwizesdk.api.Direction;
import io.pellatro.mapwizesdk.api.OfflineException;
import io.pellatro.mapwizesdk.api.OfflineManager;
import io.pellatro.mapwizesdk.api.OfflineRegion;
import io.pellatro.mapwizesdk.api.PellatroApi;
import io.pellatro.mapwizesdk.api.PellatroApiFactory;
import io.pellatro.mapwizesdk.api.PellatroObject;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizesdk.api.SearchParams;
import io.pellatro.mapwizesdk.api.Universe;
import io.pellatro.mapwizesdk.api.Venue;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineManagerTest {

    /**
     * Shared by the online api and by every OfflineManager the tests build, so all of them use the
     * same key and server.
     */
    private final PellatroConfiguration configuration = MapHost.configuration(MapHost.KEY);
    private final PellatroApi api = PellatroApiFactory.getApi(configuration);

    /** Downloads (or updates) a region and returns what the listener heard: progress values, then "ok" or the failure. */
    private static List<Object> run(java.util.function.Consumer<OfflineManager.DownloadTaskListener> download) {
        // Events are appended in arrival order, so the list reads as a sequence: Integer progress
        // values, then either the string "ok" or the OfflineException. Callers index into it by
        // position.
        List<Object> heard = new ArrayList<>();
        download.accept(new OfflineManager.DownloadTaskListener() {
            public void onSuccess(OfflineRegion region) {
                heard.add("ok");
            }

            public void onProgress(OfflineRegion region, int progress) {
                heard.add(progress);
            }

            public void onFailure(OfflineRegion region, OfflineException e) {
                heard.add(e);
            }
        });
        // Passes once a terminal event appears; a list holding only progress fails the assertion,
        // and its contents become the failure message.
        assertTrue(heard.toString(), MapHost.until(() -> heard.contains("ok") || heard.stream().anyMatch(o -> o instanceof OfflineException)));
        return heard;
    }

    /**
     * Turns the checkForUpdate callback into a boolean: the first value delivered is returned and
     * any later ones are ignored.
     */
    private static boolean check(OfflineManager manager, OfflineRegion region) {
        List<Boolean> answer = new ArrayList<>();
        manager.checkForUpdate(region, answer::add);
        assertTrue(MapHost.until(() -> !answer.isEmpty()));
        return answer.get(0);
    }

    @Test
    public void venueIsDownloadedCheckedUpdatedAndRemoved() throws Throwable {
        // The venue is fetched online first, and its first universe is the one that gets
        // downloaded.
        Venue venue = MapHost.await(cb -> api.getVenue("ven-harbour", cb));
        Universe visitors = venue.getUniverses().get(0);
        OfflineManager manager = new OfflineManager(configuration);

        // This first download gives no zoom levels. The later call for the same venue and universe
        // at zooms 16 to 20 is then expected to fail with a message about a different zoom.
        List<Object> heard = run(l -> manager.downloadData(venue, visitors, l));
        // The last event must be the success and the first a progress value, so at least one
        // progress report comes before success.
        assertEquals("ok", heard.get(heard.size() - 1));
        assertTrue(heard.get(0) instanceof Integer);
        assertTrue(manager.hasOfflineRegion(venue, visitors));
        OfflineRegion region = manager.getOfflineRegion(venue, visitors);
        assertEquals(1, manager.getOfflineRegions().size());
        // Right after the download, the check is expected to find no newer data.
        assertFalse(check(manager, region));
        // Updating the just-downloaded region is expected to report success with no progress
        // values at all, giving exactly [ok].
        assertEquals("[ok]", run(l -> manager.updateData(region, l)).toString());

        List<Object> refused = run(l -> manager.downloadData(venue, visitors, 16, 20, l));
        // The refusal comes through onFailure, so the first entry heard is the OfflineException,
        // and its toString carries the message.
        assertTrue(refused.get(0).toString().contains("different zoom"));

        List<Boolean> removed = new ArrayList<>();
        // removeData signals completion through a callback, so the flag list is polled before
        // hasOfflineRegion is checked.
        manager.removeData(region, () -> removed.add(true));
        assertTrue(MapHost.until(() -> !removed.isEmpty()));
        assertFalse(manager.hasOfflineRegion(venue, visitors));
    }

    @Test
    public void downloadedVenueAnswersWithoutTheServer() throws Throwable {
        Venue venue = MapHost.await(cb -> api.getVenue("ven-harbour", cb));
        Universe visitors = venue.getUniverses().get(0);
        Place entrance = MapHost.await(cb -> api.getPlace("pl-main-entrance", cb));
        Place room = MapHost.await(cb -> api.getPlace("pl-room-101", cb));
        Direction online = MapHost.await(cb -> api.getDirection(entrance, room, false, cb));
        OfflineManager manager = new OfflineManager(configuration);
        // run blocks until the listener reports an outcome, so the download is finished before the
        // unreachable server is used.
        run(l -> manager.downloadData(venue, visitors, l));

        // Same key with a different server URL: the api built from this configuration cannot reach
        // a server, so its answers below have to come from the downloaded data.
        PellatroConfiguration unreachable = new PellatroConfiguration.Builder(RuntimeEnvironment.getApplication(), MapHost.KEY)
                .serverUrl(MapHost.deadServerUrl()).build();
        PellatroApi offline = PellatroApiFactory.getApi(unreachable);
        // The online direction's mode is reused so both routes are computed for the same mode.
        Direction direction = MapHost.await(cb -> offline.getDirection(entrance, room, online.getMode(), cb));
        assertEquals(1.0, direction.getRoutes().get(direction.getRoutes().size() - 1).getFloor(), 0);
        // The offline distance may differ by up to 20 percent of the online one; for an online
        // distance of 100, anything from 80 to 120 passes.
        assertEquals(online.getDistance(), direction.getDistance(), online.getDistance() * 0.2);
        List<Place> places = MapHost.await(cb -> offline.getPlaces(new ApiFilter.Builder().venueId(venue.getId()).universeId(visitors.getId()).build(), cb));
        assertEquals(11, places.size());
        List<PellatroObject> found = MapHost.await(cb -> offline.search(new SearchParams("hall", venue.getId(), null, null, visitors.getId(), null), cb));
        assertEquals(2, found.size());
        assertNotNull(MapHost.<Venue>await(cb -> offline.getVenue("ven-harbour", cb)));

        OfflineRegion region = manager.getOfflineRegion(venue, visitors);
        // A fresh OfflineManager on the dead server checks the region that the first manager
        // downloaded.
        assertFalse("a failed check reads as no update", check(new OfflineManager(unreachable), region));
    }
}
