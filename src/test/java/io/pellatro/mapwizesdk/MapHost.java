package io.pellatro.mapwizesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.mapbox.mapboxsdk.geometry.LatLng;

import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;
import io.pellatro.mapwizesdk.map.MapOptions;
import io.pellatro.mapwizesdk.map.PellatroMap;
import io.pellatro.mapwizesdk.map.PellatroView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubs.mapserver.MapServer;

/** The map SDK's host in tests: the map server stand-in, configurations pointed at it, calls awaited and maps opened. */
public final class MapHost {
    public static final String KEY = "zenredor-map-key";
    private static MapServer server;

    private MapHost() {
    }

    /**
     * Lazy and synchronized, so every caller gets the same server; port 0 lets the system pick a
     * free port.
     */
    public static synchronized MapServer server() {
        if (server == null) {
            server = MapServer.start(0);
        }
        return server;
    }

    public static PellatroConfiguration configuration(String apiKey) {
        return new PellatroConfiguration.Builder(RuntimeEnvironment.getApplication(), apiKey).serverUrl(server().baseUrl()).build();
    }

    /** The usage events the map server has taken so far. */
    public static String telemetryReceived() throws ReflectiveOperationException {
        // Reads MapServer's private "api" field, then that object's "telemetry" field;
        // String.valueOf turns a null value into "null".
        Field api = MapServer.class.getDeclaredField("api");
        api.setAccessible(true);
        Field events = api.getType().getDeclaredField("telemetry");
        events.setAccessible(true);
        return String.valueOf(events.get(api.get(server())));
    }

    /** A server URL where nothing answers. */
    public static String deadServerUrl() {
        // Port 0 reserves a free port, and the try block closes the socket before the URL is
        // returned, so nothing listens there.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs an asynchronous call and returns its result, or throws its failure. */
    public static <T> T await(Consumer<ApiCallback<T>> call) throws Throwable {
        // Whichever callback fires first completes the future; any later completion is ignored.
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(new ApiCallback<T>() {
            @Override
            public void onSuccess(T object) {
                result.complete(object);
            }

            @Override
            public void onFailure(Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // The result of until is not checked: if the call never finishes, get with a zero timeout
        // throws TimeoutException.
        until(result::isDone);
        try {
            return result.get(0, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Rethrows the exact Throwable passed to onFailure rather than the ExecutionException
            // that wraps it.
            throw e.getCause();
        }
    }

    /** Runs the main looper until the condition holds or 10 s have passed. */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs every task now due on the main looper without moving its clock; the 10 ms sleep
            // lets server and SDK threads post their answers.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Taps the map at a coordinate, as a finger would. */
    public static void tap(PellatroMap map, LatLng at) {
        // Projects the coordinate to view pixels; DOWN and UP at the same point, 50 ms apart, make
        // a tap with no movement, and one second of looper time lets the map handle it.
        PointF point = map.getMapboxMap().getProjection().toScreenLocation(at);
        long now = SystemClock.uptimeMillis();
        map.getMapboxMapView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        map.getMapboxMapView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens a PellatroView in an activity and returns its map once ready. */
    public static PellatroMap openMap(PellatroConfiguration configuration, MapOptions options) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PellatroView view = new PellatroView(activity, configuration, options);
        activity.setContentView(view);
        view.onCreate(null);
        view.onStart();
        view.onResume();
        PellatroMap[] map = new PellatroMap[1];
        // A one-element array lets the lambda store the map. If it is not ready within 10 s, null
        // is returned.
        view.getMapAsync(m -> map[0] = m);
        until(() -> map[0] != null);
        return map[0];
    }
}
