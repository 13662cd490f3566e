/*
 * Collects game-rotation and accelerometer samples through a StepSensorListener and runs them
 * through a StepCounter on one ordered thread. For each step the counter reports, the update
 * listener converts its timestamp with the TimeHandler and builds a Step with a wrapping step
 * count. It then passes the Step to PositionProcessor.handleStep and triggers a STEP event.
 * startListening registers both sensors and records the start time that restartIfIdle checks.
 */
package net.pelvevik.android.ips;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.stepcounter.StepCounter;

final class StepTracker {
    private static final int SAMPLE_LIMIT = 100;
    private final SensorManager sensorManager;
    private final SensorEventListener listener;
    // Single thread to feed samples to the step processing component so all actions happen
    // strictly in the order they are submitted
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final EventManager eventManager;
    private final PositionProcessor processor;
    final StepCounter stepCounter;
    private long startTime;
    private int stepCount = 0;
    /**
     * Latest rotation reading, written from the sensor callback and read by tasks running on
     * executor.
     */
    float[] rotationValues;

    public StepTracker(final SensorManager sensorManager, final TimeHandler timeHandler,
                       final EventManager eventManager, final PositionProcessor processor) {
        this.listener = createListener();
        this.sensorManager = sensorManager;
        this.eventManager = eventManager;
        this.processor = processor;

        stepCounter = new StepCounter();
        stepCounter.addOnStepUpdateListener((timestamp, heading) -> {
            // The first step carries count 0, because the counter advances only after handleStep
            // returns.
            long observationTime = timeHandler.getObservationTime(timestamp);
            long currentTime = timeHandler.getCurrentTime();
            processor.handleStep(new Step(observationTime, currentTime, heading, stepCount));
            incrementStepCount();

            eventManager.eventTrigger(EventType.STEP);
        });
    }

    public void startListening() {
        startTime = System.currentTimeMillis();
        // The 10000 argument is the sampling period in microseconds, that is 10 ms, or about 100
        // samples per second.
        sensorManager.registerListener(listener,
                sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), 10000);
        sensorManager.registerListener(listener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 10000);
    }

    public void restartIfIdle() {
        // Restarts whenever more than 10000 ms have passed since the last startListening, whether
        // or not samples arrived; the restart resets that clock.
        if (System.currentTimeMillis() - startTime > 10000) {
            processor.logMessage(PositionProcessor.decode(""));
            stopListening();
            startListening();
        }
    }

    public void stopListening() {
        sensorManager.unregisterListener(listener);
    }

    private SensorEventListener createListener() {
        return new StepSensorListener(this);
    }

    private void incrementStepCount() {
        // Wraps to 0 instead of overflowing to a negative value.
        if (stepCount == Integer.MAX_VALUE) {
            stepCount = 0;
        } else {
            stepCount += 1;
        }
    }
 }
