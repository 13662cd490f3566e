package net.pelvevik.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.zenredor.R;

import net.pelvevik.android.ips.IPSModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// Start, and the calls made on the instance it would give.
@RunWith(RobolectricTestRunner.class)
public class PelveVikTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> failures = new ArrayList<>();

    private ConfigurationBuilder configured() {
        return new ConfigurationBuilder()
                .withAppKey(app.getString(R.string.pelvevik_app_key))
                .withToken(app.getString(R.string.pelvevik_app_token))
                .withSecret(app.getString(R.string.pelvevik_app_secret))
                .withStatusCallback(failures::add);
    }

    // The API client's JSON media type is a hidden (blank) string: its class cannot initialise, so start
    // throws (ExceptionInInitializerError once, NoClassDefFoundError after) and leaves no instance, so
    // stop, setAlias and getDeviceId have nothing to run on.
    @Test
    public void startEndsInTheApiClientsBlankMediaType() {
        Configuration configuration = configured().addModule(new IPSModule())
                .withServiceNotificationInfo("running", R.drawable.outline_room_black_24).build();

        assertThrows(LinkageError.class, () -> PelveVik.start(app, configuration));

        assertNull(PelveVik.getInstance());
        assertEquals(0, failures.size());
    }

    @Test
    public void startRefusesAnIncompleteConfiguration() {
        assertFalse(PelveVik.start(app, null));
        assertFalse(PelveVik.start(app, configured().withStatusCallback(null).build()));
        assertFalse(PelveVik.start(null, configured().build()));
        assertFalse(PelveVik.start(app, configured().withAppKey(null).build()));
        assertFalse(PelveVik.start(app, configured().withToken(null).build()));
        assertFalse(PelveVik.start(app, configured().withSecret(null).build()));

        assertEquals(4, failures.size());
        assertEquals("Application must not be null", failures.get(0));
        assertEquals("App key must not be null", failures.get(1));
        assertEquals("Token must not be null", failures.get(2));
        assertEquals("Secret must not be null", failures.get(3));
        assertNull(PelveVik.getInstance());
    }

    // registerPositionCallback / deregisterPositionCallback hand over to the core (built here as PelveVik
    // builds it, the parts this path does not use left out), which turns each position
    // into a Location for the listener until it is deregistered.
    @Test
    public void positionsReachTheRegisteredListenerOnly() {
        Core core = new Core(null, null, null, null, app, new TimeHandler());
        List<Location> locations = new ArrayList<>();
        Position position = new Position(1700000000000L, 3.5, 7.25, "surface-1", 4, 0);
        position.setFloor(2);
        position.setLat(59.9);
        position.setLng(10.7);

        core.processPosition(position);
        core.registerPositionCallback(locations::add);
        core.processPosition(null);
        core.processPosition(position);
        core.deregisterPositionCallback();
        core.processPosition(position);

        assertEquals(1, locations.size());
        Location location = locations.get(0);
        assertEquals(3.5, location.getX(), 0);
        assertEquals(7.25, location.getY(), 0);
        assertEquals(59.9, location.getLatitude(), 0);
        assertEquals(10.7, location.getLongitude(), 0);
        assertEquals(Integer.valueOf(2), location.getFloor());
        assertEquals("surface-1", location.getSurfaceId());
        assertEquals(1700000000000L, location.getTimestamp());
    }
}
