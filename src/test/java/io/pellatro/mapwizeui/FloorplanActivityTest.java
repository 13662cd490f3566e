package io.pellatro.mapwizeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;

import io.pellatro.mapwizesdk.MapHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public class FloorplanActivityTest {

    /** The server's config turns floorplans on and points at the map server, leaving out style_url; Anna's event has a venue. */
    @BeforeClass
    public static void servers() {
        BackendServer backend = AppHost.backend();
        backend.setConfig("floorplans", "enabled", "1");
        backend.setConfig("floorplans", "api_key", MapHost.KEY);
        backend.setConfig("floorplans", "server_url", MapHost.server().baseUrl());
        backend.setEvent(1, "floorplan_venue_id", "ven-harbour");
    }

    // The More tab's floorplan row opens the event's venue on its map.
    @Test
    public void moreTabFloorplanRowOpensTheEventVenue() {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        AppHost.settle(1000);
        main.findViewById(R.id.toolbar_more_fl).performClick();
        assertTrue(AppHost.until(12000, () -> main.findViewById(R.id.item_more_pellatro_floorplan_container).isShown()));
        main.findViewById(R.id.item_more_pellatro_floorplan_container).performClick();
        Activity floorplan = AppHost.next(8000);

        assertTrue(AppHost.until(12000, () -> AppHost.visibleTexts(floorplan.getWindow().getDecorView()).equals(List.of("1", "0"))));

        // Back leaves the map; the server takes each usage event of the visit once.
        int before = mapStarts();
        floorplan.onBackPressed();
        assertTrue(floorplan.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(floorplan);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(floorplan);
        assertTrue(AppHost.until(5000, () -> mapStarts() > before));
        AppHost.settle(1000);
        assertEquals(before + 1, mapStarts());
    }

    /** How many "mapStart" usage events the map server has taken. */
    private static int mapStarts() {
        try {
            return MapHost.telemetryReceived().split("mapStart", -1).length - 1;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
