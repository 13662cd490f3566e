package io.pellatro.mapwizeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.zenredor.activities.FloorplanActivity;
import com.zenredor.testing.AppHost;
import com.zenredor.util.Properties;
import com.zenredor.util.retrofit.models.ConfigCallResultApplication;

import io.pellatro.mapwizesdk.MapHost;
import io.pellatro.mapwizesdk.map.PellatroMap;
import io.pellatro.mapwizesdk.map.PellatroView;
import io.pellatro.mapwizesdk.map.controller.FloorControllerView;
import io.pellatro.mapwizesdk.map.controller.FloorView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FloorplanActivityTest {

    /** Merges the floorplans section of a server config, as the launcher does with the config call. */
    private static void floorplans(boolean enabled) {
        Map<String, String> settings = new HashMap<>();
        settings.put("enabled", String.valueOf(enabled));
        settings.put("api_key", MapHost.KEY);
        settings.put("server_url", MapHost.server().baseUrl());
        settings.put("style_url", "https://outdoor.pellatro.io/styles/pellatro/style.json");
        ConfigCallResultApplication config = new ConfigCallResultApplication();
        config.setFloorplansSettings(settings);
        Properties.getInstance().mergeProperties(Properties.createProperties(config));
    }

    @After
    public void disableFloorplans() {
        floorplans(false);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The activity the app started last, opened as the system would (this screen has no endless animation). */
    private static Activity openStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : Robolectric.buildActivity(FloorplanActivity.class, next).setup().get();
    }

    private static PellatroMap openedMap(Activity activity) {
        PellatroMap[] map = new PellatroMap[1];
        find(activity.getWindow().getDecorView(), PellatroView.class).getMapAsync(m -> map[0] = m);
        assertTrue(MapHost.until(() -> map[0] != null && map[0].getVenue() != null && map[0].getFloor() != null));
        return map[0];
    }

    private static List<String> placeIds(PellatroMap map) {
        return ((GeoJsonSource) map.getMapboxMap().getStyle().getSource("place-symbol-source")).querySourceFeatures(null).stream()
                .map(f -> f.getStringProperty("_id")).distinct().collect(Collectors.toList());
    }

    @Test
    public void floorplanOfAVenueShowsItsFloorsAndSwitchesFloorFromThePicker() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        floorplans(false);
        FloorplanActivity.showMapActivityForVenue(host, "ven-harbour");
        assertNull("floorplans disabled", openStarted());

        floorplans(true);
        FloorplanActivity.showMapActivityForVenue(host, "ven-harbour");
        Activity floorplan = openStarted();
        PellatroMap map = openedMap(floorplan);
        assertEquals("ven-harbour", map.getVenue().getId());
        assertTrue(MapHost.until(() -> placeIds(map).contains("pl-hall-a")));

        FloorControllerView picker = find(floorplan.getWindow().getDecorView(), FloorControllerView.class);
        assertEquals("[1, 0]", AppHost.visibleTexts(picker).toString());
        ViewGroup buttons = (ViewGroup) picker.getChildAt(0);
        buttons.getChildAt(0).performClick();
        assertTrue(MapHost.until(() -> placeIds(map).contains("pl-room-101")));
        assertEquals(1.0, map.getFloorNumber(), 0);
        assertTrue(((FloorView) buttons.getChildAt(0)).getSelected());
    }

    @Test
    public void floorplanOfAPlaceOpensOnItsFloorAndSelectsATappedPlace() {
        floorplans(true);
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FloorplanActivity.showMapActivity(host, "pl-room-101");
        Activity floorplan = openStarted();
        PellatroMap map = openedMap(floorplan);
        assertEquals(1.0, map.getFloorNumber(), 0);
        assertTrue(MapHost.until(() -> placeIds(map).contains("pl-room-101")));

        MapHost.tap(map, new LatLng(52.37045, 4.9003));
        assertTrue(MapHost.until(() -> selected(map).contains("pl-room-101")));
    }

    private static List<String> selected(PellatroMap map) {
        return ((GeoJsonSource) map.getMapboxMap().getStyle().getSource("marker-line-source")).querySourceFeatures(null).stream()
                .map(f -> f.getStringProperty("_id")).distinct().collect(Collectors.toList());
    }
}
