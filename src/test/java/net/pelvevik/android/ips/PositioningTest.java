package net.pelvevik.android.ips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.stepcounter.StepCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The IPS module, the step tracker and the step counting it rests on.
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {
    private static final float G = SensorManager.GRAVITY_EARTH;
    private static final float[] UPRIGHT = {0f, 0f, 0f};

    private final Application app = RuntimeEnvironment.getApplication();

    // The native library's name is a hidden (blank) string: the engine cannot load, so the module reports
    // it and neither listens to the sensors nor scans.
    @Test
    public void moduleStartEndsAtTheNativeEngine() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Core core = new Core(null, null, null, null, app, new TimeHandler());

        assertEquals("Unable to load the position engine", new IPSModule().start(app, new TimeHandler(), core));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    // Accelerometer samples count only once a rotation vector is known; stopping removes the listener.
    @Test
    public void stepTrackerFollowsRotationThenAcceleration() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(rotation);
        shadowOf(sensors).addSensor(accelerometer);
        EventManager events = new EventManager();
        List<EventType> seen = new ArrayList<>();
        events.addTask(new EventTask("all", Arrays.asList(EventType.values()), seen::add));
        StepTracker tracker = new StepTracker(sensors, new TimeHandler(), events, null);

        tracker.startListening();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, G}).build());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(rotation, UPRIGHT).build());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, G}).build());
        tracker.stopListening();

        assertEquals(Arrays.asList(EventType.ROTATION_VECTOR, EventType.ACCELEROMETER), seen);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    // A step is a rise of the vertical acceleration above the threshold after it fell back below gravity,
    // at least 250 ms after the last one; its heading comes from the rotation vector.
    @Test
    public void stepsAreCountedOncePerRiseAndSpacedInTime() {
        StepCounter counter = new StepCounter();
        List<Long> times = new ArrayList<>();
        List<Double> headings = new ArrayList<>();
        counter.addOnStepUpdateListener((timestamp, heading) -> {
            times.add(timestamp);
            headings.add(heading);
        });
        float[] quarterTurn = {0f, 0f, (float) Math.sin(Math.PI / 4)};
        long ms = 1_000_000L;

        walk(counter, 1000 * ms, UPRIGHT);        // a step
        walk(counter, 1100 * ms, UPRIGHT);        // 100 ms later: too soon
        walk(counter, 1500 * ms, quarterTurn);    // a step, turned a quarter
        for (int i = 0; i < 10; i++) {            // standing still
            counter.processSample(2000 * ms + i * 20 * ms, new float[]{0f, 0f, G}, UPRIGHT);
        }

        assertEquals(Arrays.asList(1020 * ms, 1540 * ms), times);
        assertEquals(0, headings.get(0), 0.01);
        assertEquals(270, headings.get(1), 0.01);
    }

    // Three samples 3 m/s^2 above gravity, then three 3 m/s^2 below, 20 ms apart.
    private static void walk(StepCounter counter, long start, float[] rotation) {
        for (int i = 0; i < 6; i++) {
            float vertical = i < 3 ? G + 3f : G - 3f;
            counter.processSample(start + i * 20_000_000L, new float[]{0f, 0f, vertical}, rotation);
        }
    }
}
