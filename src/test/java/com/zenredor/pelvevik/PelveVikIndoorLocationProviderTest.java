/*
 * Builds a fresh PelveVikIndoorLocationProvider for each test, with a listener that records every
 * callback in events: "started" or "stopped" as strings, the error's message, or the
 * IndoorLocation itself. One test calls start while no SDK instance exists. The other feeds
 * onLocation a Position and checks that the location is delivered only once the main looper runs.
 */
package com.zenredor.pelvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.pelvevik.android.core.Location;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProviderListener;

// The map's side of receiving positions: the provider FloorplanActivity gives the map.
@RunWith(RobolectricTestRunner.class)
public class PelveVikIndoorLocationProviderTest {
    /**
     * Holds entries of mixed types, so the tests cast by position.
     */
    private final List<Object> events = new ArrayList<>();
    private final PelveVikIndoorLocationProvider provider =
            new PelveVikIndoorLocationProvider(RuntimeEnvironment.getApplication());

    {
        // The instance initialiser runs after the field initialisers, so provider already exists
        // when the listener is added.
        provider.addListener(new IndoorLocationProviderListener() {
            @Override
            public void onProviderStarted() {
                events.add("started");
            }

            @Override
            public void onProviderStopped() {
                events.add("stopped");
            }

            @Override
            public void onProviderError(Error error) {
                events.add(error.getMessage());
            }

            @Override
            public void onIndoorLocationChange(IndoorLocation indoorLocation) {
                events.add(indoorLocation);
            }
        });
    }

    // PelveVik never starts here (see PelveVikTest), so the provider reports it instead of registering.
    @Test
    public void startReportsTheSdkIsNotStarted() {
        assertNull(PelveVik.getInstance());
        // With no SDK instance, start reports an error through the listener and leaves isStarted
        // false. No started event follows, so the message is the only entry.
        provider.start();
        assertFalse(provider.isStarted());
        assertEquals("PelveVik is not started", events.get(0));
        assertEquals(1, events.size());
    }

    // A position becomes an indoor location with its floor, handed to the map on the main thread.
    @Test
    public void positionsReachTheMapOnTheMainThread() {
        // The first constructor argument comes back as the location's time in milliseconds; the
        // other constructor values are not checked.
        Position position = new Position(1700000000000L, 1, 2, "surface-1", 0, 0);
        position.setLat(59.9);
        position.setLng(10.7);
        position.setFloor(-1);

        provider.onLocation(new Location(position));
        // Nothing arrives before the main looper is idled, so onLocation posts the delivery rather
        // than calling the listener directly.
        assertEquals(0, events.size());
        shadowOf(Looper.getMainLooper()).idle();

        // Latitude, longitude and floor come from the setters, with floor -1 read back as -1.0,
        // and the provider keeps this same object as its last location.
        IndoorLocation location = (IndoorLocation) events.get(0);
        assertEquals(59.9, location.getLatitude(), 0);
        assertEquals(10.7, location.getLongitude(), 0);
        assertEquals(-1.0, location.getFloor(), 0);
        assertEquals(1700000000000L, location.getTime());
        assertEquals(location, provider.getLastLocation());
    }
}
