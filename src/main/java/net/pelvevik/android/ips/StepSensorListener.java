package net.pelvevik.android.ips;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import net.pelvevik.android.core.events.EventType;

final class StepSensorListener implements SensorEventListener {

    final StepTracker tracker;

    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (event != null && event.sensor != null) {
            int type = event.sensor.getType();
            if (type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                tracker.rotationValues = event.values;
                tracker.eventManager.eventTrigger(EventType.ROTATION_VECTOR);
            } else if (type == Sensor.TYPE_ACCELEROMETER && tracker.rotationValues != null) {
                // The platform reuses the event, so the queued task gets its own copy.
                final long timestamp = event.timestamp;
                final float[] values = event.values.clone();
                tracker.executor.submit(() -> tracker.stepCounter.processSample(timestamp,
                        values, tracker.rotationValues));
                tracker.eventManager.eventTrigger(EventType.ACCELEROMETER);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }

    StepSensorListener(StepTracker tracker) {
        this.tracker = tracker;
    }
}
